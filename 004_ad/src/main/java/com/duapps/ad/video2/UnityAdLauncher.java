/*
 * Routes Unity Ads callbacks to the UnityAdapter registered under each Unity placement id.
 * initialize registers the adapter, initializes the Unity SDK once with the shared dispatcher and
 * an Activity, then asks Unity to load that placement. Ready, start and finish go only to the
 * matching adapter, while errors go to every registered adapter.
 */
package com.duapps.ad.video2;

import android.app.Activity;
import android.content.Context;

import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Unity Ads 只初始化一次 (主线程), 之后按 Unity 的 placement 把回调分给各广告位的 UnityAdapter
 */
public final class UnityAdLauncher {
    private static final Map<String, UnityAdapter> adapters = new ConcurrentHashMap<>();
    /**
     * Becomes true only after UnityAds.initialize has run; after that, calls only register and
     * load.
     */
    private static boolean initialized = false;

    private static final IUnityAdsListener dispatcher = new IUnityAdsListener() {
        @Override
        public void onUnityAdsReady(String placementId) {
            UnityAdapter adapter = adapters.get(placementId);
            if (adapter != null) {
                adapter.adsListener.onUnityAdsReady(placementId);
            }
        }

        @Override
        public void onUnityAdsStart(String placementId) {
            UnityAdapter adapter = adapters.get(placementId);
            if (adapter != null) {
                adapter.adsListener.onUnityAdsStart(placementId);
            }
        }

        @Override
        public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
            UnityAdapter adapter = adapters.get(placementId);
            if (adapter != null) {
                adapter.adsListener.onUnityAdsFinish(placementId, finishState);
            }
        }

        @Override
        public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
            for (UnityAdapter adapter : adapters.values()) {
                adapter.adsListener.onUnityAdsError(error, message);
            }
        }
    };

    public static void initialize(Context context, UnityAdapter adapter, String gameId) {
        // Adapters are keyed by the id getUtid maps them to, with null stored under the empty
        // string.
        String placementId = VideoAdSdk.getUtid(adapter.placementId);
        adapters.put(placementId == null ? "" : placementId, adapter);
        if (!initialized) {
            // Fallback order: the given context if it is an Activity, then the foreground
            // activity, then the last tracked activity from its weak reference.
            Activity activity = context instanceof Activity ? (Activity) context : ActivityTracker.getInstance().getForegroundActivity();
            if (activity == null) {
                activity = ActivityTracker.getInstance().lastActivityRef == null ? null : ActivityTracker.getInstance().lastActivityRef.get();
            }
            if (activity == null) {
                AdLogger.printDebug("ActivityContext is not available and Unity init failed");
                // Returning here skips load and leaves initialized false, so the next call
                // retries; the adapter stays registered.
                return;
            }
            UnityAds.initialize(activity, gameId, dispatcher);
            initialized = true;
        }
        // Runs on every call, including those after the first initialization.
        UnityAds.load(placementId);
    }
}
