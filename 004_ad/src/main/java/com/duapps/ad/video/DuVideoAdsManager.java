/*
 * Keeps one ad object per placement id, built lazily as a VideoAdManager and cached for the life
 * of the process; the lifecycle hooks fetch the shared VideoChannelManager singleton and iterate
 * its channel map.
 */
package com.duapps.ad.video;

import android.content.Context;

import com.duapps.ad.video2.BaseVideoAd;
import com.duapps.ad.video2.VideoAdItem;
import com.duapps.ad.video2.VideoAdManager;
import com.duapps.ad.video2.VideoChannelManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DuVideoAdsManager {

    /**
     * Keyed by placement id; entries are never removed, so later lookups for an id return the same
     * instance.
     */
    private static final Map<Integer, DuVideoAd> videoAds = new ConcurrentHashMap<>();

    /**
     * Double-checked lookup: the lock-free get serves ids already cached, and the second get
     * inside the lock stops two threads racing on a new id from each building an instance. The
     * context is used only when an id is first seen.
     */
    public static DuVideoAd getVideoAd(Context context, int placementID) {
        DuVideoAd videoAd = videoAds.get(placementID);
        if (videoAd == null) {
            synchronized (videoAds) {
                videoAd = videoAds.get(placementID);
                if (videoAd == null) {
                    videoAd = new VideoAdManager(context.getApplicationContext(), placementID);
                    videoAds.put(placementID, videoAd);
                }
            }
        }
        return videoAd;
    }

    // Only the no-argument form walks the registered ads; nothing is done with them.
    public static void onResume(Context context, int... placementIds) {
        VideoChannelManager manager = VideoChannelManager.getInstance();

        // A null or empty varargs array is the no-argument case; when ids are listed the loop is
        // skipped.
        if (placementIds == null || placementIds.length == 0) {
            for (Map.Entry<String, BaseVideoAd<VideoAdItem>> entry : manager.channels.entrySet()) {
                BaseVideoAd videoAd = entry.getValue();
                if (videoAd != null) {
                }
            }
        }

    }

    // Only the no-argument form walks the registered ads; nothing is done with them.
    public static void onPause(Context context, int... placementIds) {
        VideoChannelManager manager = VideoChannelManager.getInstance();

        if (placementIds == null || placementIds.length == 0) {
            for (Map.Entry<String, BaseVideoAd<VideoAdItem>> entry : manager.channels.entrySet()) {
                BaseVideoAd videoAd = entry.getValue();
                if (videoAd != null) {
                }
            }
        }
    }

}
