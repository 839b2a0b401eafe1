/*
 * Wraps a Unity Ads placement as a playable item; an empty placement name uses Unity's default
 * placement for both the readiness check and show.
 */
package com.duapps.ad.video2;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.unity3d.ads.UnityAds;

public class UnityReadyEvent implements VideoAdItem {
    private static final String TAG = UnityReadyEvent.class.getSimpleName();

    private final String placementName;

    public UnityReadyEvent(String placementName) {
        this.placementName = placementName;
    }

    @Override
    public final String getChannel() {
        return "unity";
    }

    @Override
    public final boolean isValid() {
        if (TextUtils.isEmpty(placementName)) {
            return UnityAds.isReady();
        } else {
            return UnityAds.isReady(placementName);
        }
    }

    @Override
    public final boolean isReady() {
        return isValid();
    }

    @Override
    public final boolean release() {
        return false;
    }

    @Override
    public final void show(final Context context, final int sid) {
        Activity playingActivity;
        // Unity needs an Activity: a passed Activity is used directly, else the foreground one,
        // else the last tracked one, which may be null.
        if (context instanceof Activity) {
            playingActivity = (Activity) context;
        } else {
            ActivityTracker tracker = ActivityTracker.getInstance();
            playingActivity = tracker.getForegroundActivity();
            if (playingActivity == null) {
                playingActivity = tracker.lastActivityRef == null ? null : tracker.lastActivityRef.get();
            }
        }

        if (TextUtils.isEmpty(placementName)) {
            UnityAds.show(playingActivity);
        } else {
            UnityAds.show(playingActivity, placementName);
        }
        // The report uses the original context, not the chosen activity.
        AdEventReporter.reportUnityEvent(context, sid, 0);
    }
}
