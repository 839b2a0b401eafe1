/*
 * Obtains the advertising ID on a worker thread by binding to the advertising-ID service that the
 * intent names and calling it over raw Binder transactions. fetchInfo binds with an explicit
 * intent. BinderConnection hands the IBinder from the connection callback to the waiting caller
 * through a blocking queue, and AdIdServiceProxy sends two Parcel transactions over that binder.
 * The service is unbound in a finally block, and a bind that fails or a call that throws makes
 * fetchInfo return null.
 */
package com.duapps.ad.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 通过Service获取GooglePlay的AdId
 */
public class AdvertisingIdFetcher {

    /**
     * 广告Id信息
     */
    public static final class AdInfo {
        private final String advertisingId;
        private final boolean limitAdTracking;

        AdInfo(final String advertisingId, final boolean limitAdTracking) {
            this.advertisingId = advertisingId;
            this.limitAdTracking = limitAdTracking;
        }

        // 用户关闭了广告跟踪时不给出广告id
        public String getAdvertisingId() {
            // Null here means either that tracking is limited or that the service replied with a
            // null string; the stored ID is kept either way.
            return limitAdTracking ? null : advertisingId;
        }
    }

    /**
     * 获取 Google Play Id
     */
    public static AdInfo fetchInfo(Context context) {
        // takeBinder blocks until onServiceConnected runs, and that callback is delivered on the
        // main thread, so waiting on the main thread would never return.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot be called from the main thread");
        }
        final BinderConnection connection = new BinderConnection();
        Intent intent = new Intent(
                "com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");
        // When bindService returns false nothing was bound, so no unbind is attempted and null is
        // returned.
        if(context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            try {
                final AdIdServiceProxy adIdServiceProxy = new AdIdServiceProxy(connection.takeBinder());
                // The limit flag is read together with the ID and applied later in
                // getAdvertisingId rather than here.
                return new AdInfo(adIdServiceProxy.getId(), adIdServiceProxy.queryLimitAdTracking(true));
            } catch (Exception se) {
            } finally {
                // Unbinding in finally releases the connection on both the return path and the
                // exception path; swallowed exceptions fall through to return null.
                context.unbindService(connection);
            }
        }

        return null;
    }

    /**
     * 连接
     */
    private static class BinderConnection implements ServiceConnection {
        /**
         * Carries the binder across threads: the callback puts it and takeBinder waits on take
         * until it arrives.
         */
        private final BlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<IBinder>();
        /**
         * Allows one takeBinder call per connection; a second call throws IllegalStateException.
         */
        boolean consumed = false;
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                this.binderQueue.put(service);
            } catch (InterruptedException e) {
            }
        }

        public void onServiceDisconnected(ComponentName name) {
        }

        public IBinder takeBinder() {
            try {
                if (!consumed) {
                    consumed = true;
                    return this.binderQueue.take();
                }
                throw new IllegalStateException("Binder already consumed");

            } catch (Throwable th) {
                // Rethrows InterruptedException from take, or the already-consumed error,
                // unchanged and without a checked declaration; fetchInfo catches either as
                // Exception.
                throw sneakyThrow(th);
            }
        }

        // Rethrows any throwable, checked ones included, without declaring it
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }

    }

    /**
     * get AdId Proxy.
     */
    private static final class AdIdServiceProxy implements IInterface {
        private IBinder binder;

        public AdIdServiceProxy(IBinder pBinder) {
            this.binder = pBinder;
        }

        public IBinder asBinder() {
            return this.binder;
        }

        public String getId() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                // The interface token is written first so the remote side can check which
                // interface the call is addressed to.
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                this.binder.transact(1, data, reply, 0);
                // readException rethrows any exception the remote side wrote into the reply before
                // the result is read.
                reply.readException();
                return reply.readString();
            } finally {
                // Both parcels go back to the pool even when transact or readException throws.
                reply.recycle();
                data.recycle();
            }
        }

        public boolean queryLimitAdTracking(boolean defaultValue) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                // The boolean is sent as 1 or 0, and any nonzero int in the reply is returned as
                // true.
                data.writeInt(defaultValue ? 1 : 0);
                this.binder.transact(2, data, reply, 0);
                reply.readException();
                return 0 != reply.readInt();
            } finally {
                reply.recycle();
                data.recycle();
            }
        }

    }
}
