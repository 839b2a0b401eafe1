/*
 * Stand-in for Unity Ads' UnityAds (pre-4.0 API, not served as a jar): the members the project
 * calls. After initialize with a game id, load fills a non-empty placement id and fails an empty
 * one, on the main looper; show fires the start and finish callbacks.
 */
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * A successful load marks a placement ready once; show consumes that mark, so each show needs a
 * fresh load.
 */
public final class UnityAds {
    public enum FinishState {
        ERROR, SKIPPED, COMPLETED
    }

    public enum UnityAdsError {
        NOT_INITIALIZED, INVALID_ARGUMENT
    }

    private static IUnityAdsListener listener;
    private static boolean initialized;
    private static final Set<String> readyPlacements = new HashSet<>();

    private UnityAds() {
    }

    public static void initialize(Activity activity, final String gameId, IUnityAdsListener adsListener) {
        listener = adsListener;
        initialized = !TextUtils.isEmpty(gameId);
        if (!initialized) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onUnityAdsError(UnityAdsError.INVALID_ARGUMENT, "empty game id");
                }
            });
        }
    }

    public static void load(final String placementId) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!initialized) {
                    listener.onUnityAdsError(UnityAdsError.NOT_INITIALIZED, "not initialized");
                } else if (TextUtils.isEmpty(placementId)) {
                    listener.onUnityAdsError(UnityAdsError.INVALID_ARGUMENT, "empty placement id");
                } else {
                    readyPlacements.add(placementId);
                    listener.onUnityAdsReady(placementId);
                }
            }
        });
    }

    public static boolean isReady() {
        return !readyPlacements.isEmpty();
    }

    public static boolean isReady(String placementId) {
        return readyPlacements.contains(placementId);
    }

    public static void show(Activity activity) {
        if (isReady()) {
            show(activity, readyPlacements.iterator().next());
        }
    }

    public static void show(Activity activity, final String placementId) {
        if (!readyPlacements.remove(placementId)) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onUnityAdsStart(placementId);
                // Reports COMPLETED at once and displays nothing, unlike the real SDK, which shows
                // an ad that can end skipped or in error.
                listener.onUnityAdsFinish(placementId, FinishState.COMPLETED);
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
