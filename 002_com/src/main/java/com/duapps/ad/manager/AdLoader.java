/*
 * Wraps the AdPoolManager pool entry for one pid and forwards the entry's results to a listener
 * the caller sets. The constructor checks the pid against PidConfig. If the pid is absent,
 * provider stays null and every other method logs or returns before touching it. Otherwise it
 * obtains the entry for pid and count and attaches internalListener, which relays results to
 * listener. Call setListener before start so that results reach the caller. release removes the
 * pool entry for the pid, and detachListener swaps in a no-op listener and releases the entry.
 */
package com.duapps.ad.manager;

import android.content.Context;

import com.duapps.ad.AdError;
import com.duapps.ad.base.PidConfig;
import com.duapps.ad.entity.base.NativeAdData;
import com.duapps.ad.pool.AdPoolEntry;
import com.duapps.ad.pool.AdPoolManager;

import java.util.List;

public class AdLoader {
    // 上下文对象
    private Context context;
    // 广告Pid
    private int pid;
    // 广告加载监听器
    private AdLoadListener listener;
    // 池管理
    private AdPoolManager providerManager;
    // 广告缓存池实体
    private AdPoolEntry provider;
    // Pid是否有效
    private boolean pidValid;

    public AdLoader(Context context, int pid, int count) {
        this.context = context;
        this.pid = pid;
        // Returning early here leaves providerManager and provider null. That is why each later
        // method guards on pidValid first.
        pidValid = PidConfig.getInstance(context).hasPid(pid);
        if (!pidValid) {
            android.util.Log.e("DAP", "DAP Pid:" + AdLoader.this.pid + "cannot found in List configuration json file");
            return;
        }
        providerManager = AdPoolManager.getInstance(this.context.getApplicationContext());
        // 取出指定pid对应的提供者
        provider = providerManager.obtain(pid, count);
        // 设置提供者内部监听器
        provider.setListener(internalListener);
        pidValid = PidConfig.getInstance(context).hasPid(pid);
        if (!pidValid) {
            android.util.Log.e("DAP", "DAP Pid:" + AdLoader.this.pid + "cannot found in List configuration json file");
            return;
        }

    }

    // 触发开启广告的接口
    public void start() {
        if (!pidValid) {
            android.util.Log.e("DAP", "DAP Pid:" + AdLoader.this.pid + "cannot found in List configuration json file");
            return;
        }
        // Results arrive later through internalListener, not as a return value.
        provider.load();
    }

    public void stop() {
        if (!pidValid) {
            android.util.Log.e("DAP", "DAP Pid:" + AdLoader.this.pid + "cannot found in List configuration json file");
            return;
        }
        provider.show();
    }

    public void release() {
        if (!pidValid) {
            return;
        }
        // Removes the pid's entry from the shared pool manager. It does not clear listener.
        providerManager.remove(pid);
    }

    /**
     * Reads the listener field at callback time, so setListener and detachListener affect later
     * callbacks. While listener is null, results are dropped.
     */
    private AdLoadListener internalListener = new AdLoadListener() {

        @Override
        public void onAdsLoaded(List<NativeAdData> ads) {
            if (listener != null)
                listener.onAdsLoaded(ads);
        }

        @Override
        public void onError(AdError error) {
            if (listener != null)
                listener.onError(error);
        }

    };

    public void setListener(AdLoadListener listener) {
        this.listener = listener;
    }

    /**
     * A single static instance is shared by all loaders, which is possible because it keeps no
     * state.
     */
    private static AdLoadListener noopListener = new AdLoadListener() {
        @Override
        public void onAdsLoaded(List<NativeAdData> ads) {
        }

        @Override
        public void onError(AdError error) {
        }
    };

    /**
     * 从接口注销回调接口
     */
    public void detachListener() {
        // The listener is replaced even for an invalid pid. Only the release of the pool entry
        // needs a valid pid.
        listener = noopListener;
        if (!pidValid) {
            return;
        }
        provider.release();
    }
}
