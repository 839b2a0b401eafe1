/*
 * Wraps the single shared rewarded video ad object from the Google Mobile Ads SDK and forwards its
 * callbacks to per-sid listeners. Every call on that object runs on the main thread, either
 * directly or by posting to it. init must succeed first, because loadAd, isLoaded and show return
 * early while the ad object is null. loadAd records loadingSid and show records currentSid, and
 * nextListener uses these to route load callbacks to the loading sid and playback callbacks to the
 * showing sid. When isLoaded is called from a background thread, it blocks until the main thread
 * reports the result.
 */
package com.duapps.ad.video2;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;

import com.duapps.ad.base.DuAdNetwork;
import com.duapps.ad.video.DuVideoAdSDK;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.lang.reflect.Method;

public class AdMobManager  {

    private static final String TAG = AdMobManager.class.getSimpleName();
    /**
     * Posts work to the main thread, where the ad object is created, loaded, queried and shown.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Monitor isLoaded uses to pass the main thread's answer back to a waiting background thread.
     */
    private static final Object lock = new Object();

    /**
     * current admob ad object
     */
    protected static RewardedVideoAd rewardedVideoAd;

    /**
     * One listener per sid. registerListener replaces any earlier listener for the same sid.
     */
    private static SparseArray<RewardedVideoAdListener> listenerBySid = new SparseArray<>();
    /**
     * The sid of the most recent loadAd call, used to route load callbacks.
     */
    private static int loadingSid;
    /**
     * The sid passed to the latest show, 0 until show is first called.
     */
    private static int currentSid;
    /**
     * Simple class name of the mediation adapter that served the last loaded ad, updated in
     * onRewardedVideoAdLoaded. AdmobVideoChannel reads it to choose which show event to report.
     */
    static public String mediationName = "AdMobAdapter";
    /**
     * Written on the main thread while holding lock, and read by the waiting thread after wait
     * returns.
     */
    static boolean loadedResult;

    public static void init() {
        ActivityTracker tracker = ActivityTracker.getInstance();
        // The ad object needs an activity, taken from the tracker's weak reference. If that
        // activity is gone, init does nothing and the manager stays unusable.
        Activity activity = tracker.lastActivityRef == null ? null : tracker.lastActivityRef.get();
        if (activity == null) {
            AdLogger.printDebug("ActivityContext is not available and Admob init failed");
            return;
        }

        if (rewardedVideoAd == null) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(activity);
                rewardedVideoAd.setRewardedVideoAdListener(adListener);
                AdLogger.debug(TAG, "initAdmob: " + rewardedVideoAd);
            } else {
                // Off the main thread, creation is deferred, so rewardedVideoAd can still be null
                // right after init returns.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(activity);
                        rewardedVideoAd.setRewardedVideoAdListener(adListener);
                        AdLogger.debug(TAG, "initAdmob: " + rewardedVideoAd);
                    }
                });
            }
        }
    }

    static void registerListener(int sid, RewardedVideoAdListener listener) {
        synchronized (listenerBySid) {
            listenerBySid.put(sid, listener);
        }
    }

    public static void loadAd(final String placementId, int sid) {
        if (rewardedVideoAd == null) {
            AdLogger.printDebug("rewardedVideoAd == null and return");
            return;
        }
        final AdRequest.Builder builder = new AdRequest.Builder();
        // An explicit test device id from DuVideoAdSDK takes priority. Otherwise, when debug
        // logging is on, the id is fetched reflectively from DuAdNetwork. Any failure during this
        // lookup is ignored, and the request is sent without a test device.
        try {
            String admobTestDeviceId = DuVideoAdSDK.getAdmobTestDeviceId();
            if (!TextUtils.isEmpty(admobTestDeviceId)) {
                builder.addTestDevice(admobTestDeviceId);
                AdLogger.printDebug("your admobTestDeviceId is successfully set to " + admobTestDeviceId);
            } else {
                if (DuVideoAdSDK.debugLogEnabled) {
                    Method method = DuAdNetwork.class.getMethod("getAdmobTestDeviceId");
                    String testDeviceId = (String) method.invoke(null);
                    if (!TextUtils.isEmpty(testDeviceId)) {
                        builder.addTestDevice(testDeviceId);
                        AdLogger.printDebug("your admobTestDeviceId is successfully set to " + testDeviceId);
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        AdLogger.debug(TAG, sid + " ->load Admob ,pid: " + placementId);
        // Set before the load starts so its callbacks reach this sid's listener. A later loadAd
        // for another sid redirects the callbacks of a load that is still pending.
        loadingSid = sid;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            rewardedVideoAd.loadAd(placementId, builder.build());
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    rewardedVideoAd.loadAd(placementId, builder.build());
                }
            });
        }

    }

    public static boolean isLoaded() {
        if (rewardedVideoAd == null) {
            return false;
        } else {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                return rewardedVideoAd.isLoaded();
            } else {
                try {
                    boolean result = false;
                    // The lock is held while posting, and the posted runnable needs the same lock,
                    // so it can only notify after wait has released the lock. This ordering keeps
                    // the notification from being missed.
                    synchronized (lock) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (lock) {
                                    loadedResult = rewardedVideoAd.isLoaded();
                                    new StringBuilder("lock isLoaded: ").append(loadedResult);
                                    lock.notifyAll();
                                }
                            }
                        });
                        lock.wait();
                        new StringBuilder("unlock isLoaded: ").append(loadedResult);
                        result = loadedResult;
                    }
                    return result;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // An interrupted or failed wait reports false, and the interrupt flag is restored for
            // the caller.
            return false;
        }
    }

    public static void show(int sid) {
        if (rewardedVideoAd == null) {
            return;
        }
        // Recorded before showing so that the open, reward and close callbacks go to this sid.
        currentSid = sid;
        AdLogger.printDebug("playing sid: " + currentSid + ", mediation: " + mediationName);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            rewardedVideoAd.show();
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    rewardedVideoAd.show();
                }
            });
        }
    }

    /**
     * Load callbacks use loadingSid, and so does any callback before show has ever been called;
     * all others use currentSid. Returns null when no listener is registered or the chosen sid has
     * none. Example: after loadAd(pid, 5) and show(7), onRewardedVideoAdLoaded goes to sid 5 and
     * onRewarded goes to sid 7.
     */
    private static RewardedVideoAdListener nextListener(boolean isLoading) {
        if (listenerBySid.size() == 0) {
            return null;
        } else if (isLoading || currentSid == 0) {
            return listenerBySid.get(loadingSid);
        } else {
            return listenerBySid.get(currentSid);
        }
    }

    /**
     * The one listener attached to the shared ad object. Each callback forwards to the listener
     * picked by nextListener and is dropped when there is none.
     */
    private static RewardedVideoAdListener adListener = new RewardedVideoAdListener() {
        @Override
        public void onRewardedVideoAdLoaded() {
            String className = rewardedVideoAd.getMediationAdapterClassName();
            if (className != null) {
                // Keeps the text after the last dot, so "a.b.UnityAdapter" becomes "UnityAdapter".
                // A name with no dot is kept whole, because lastIndexOf returns -1.
                mediationName = className.substring(className.lastIndexOf(".") + 1);
            }
            RewardedVideoAdListener listener = nextListener(true);
            AdLogger.printDebug("Admob onRewardedVideoAdLoaded " + listenerBySid.size() + ", " + listener);
            if (listener != null) {
                listener.onRewardedVideoAdLoaded();
            }
        }

        @Override
        public void onRewardedVideoAdFailedToLoad(int errorCode) {
            AdLogger.printDebug("Admob onRewardedVideoAdFailedToLoad:" + errorCode);
            RewardedVideoAdListener listener = nextListener(true);
            if (listener != null) {
                listener.onRewardedVideoAdFailedToLoad(errorCode);
            }
        }

        @Override
        public void onRewardedVideoAdOpened() {
            RewardedVideoAdListener listener = nextListener(false);
            if (listener != null) {
                listener.onRewardedVideoAdOpened();
            }
        }

        @Override
        public void onRewardedVideoStarted() {
            RewardedVideoAdListener listener = nextListener(false);
            if (listener != null) {
                listener.onRewardedVideoStarted();
            }
        }

        @Override
        public void onRewardedVideoAdClosed() {
            AdLogger.printDebug("Admob onRewardedVideoAdClosed:");
            RewardedVideoAdListener listener = nextListener(false);
            if (listener != null) {
                listener.onRewardedVideoAdClosed();
            }
        }

        @Override
        public void onRewarded(RewardItem rewardItem) {
            RewardedVideoAdListener listener = nextListener(false);
            if (listener != null) {
                listener.onRewarded(rewardItem);
            }
        }

        @Override
        public void onRewardedVideoAdLeftApplication() {
            RewardedVideoAdListener listener = nextListener(false);
            if (listener != null) {
                listener.onRewardedVideoAdLeftApplication();
            }
        }

        @Override
        public void onRewardedVideoCompleted() {
            RewardedVideoAdListener listener = nextListener(false);
            if (listener != null) {
                listener.onRewardedVideoCompleted();
            }
        }
    };
}
