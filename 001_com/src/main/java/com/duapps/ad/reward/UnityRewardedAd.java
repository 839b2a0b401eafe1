package com.duapps.ad.reward;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.unity3d.ads.UnityAds;

public class UnityRewardedAd implements AdProvider {
    private static final String TAG = UnityRewardedAd.class.getSimpleName();

    private final String placementName;

    public UnityRewardedAd(String placementName) {
        this.placementName = placementName;
    }

    @Override
    public final String getName() {
        return "unity";
    }

    @Override
    public final boolean isReady() {
        if (TextUtils.isEmpty(placementName)) {
            return UnityAds.isReady();
        } else {
            return UnityAds.isReady(placementName);
        }
    }

    @Override
    public final boolean isPreloadable() {
        return false;
    }

    @Override
    public final void show(final Context context, final int sid) {
        Activity playingActivity;
        if (context instanceof Activity) {
            playingActivity = (Activity) context;
        } else {
            ActivityLifecycleTracker tracker = ActivityLifecycleTracker.getInstance();
            playingActivity = tracker.foregroundActivity == null ? null : tracker.foregroundActivity.get();
            if (playingActivity == null) {
                playingActivity = new UnityContextHelper.ContextActivity(context);
            }
        }

        if (TextUtils.isEmpty(placementName)) {
            UnityAds.show(playingActivity);
        } else {
            UnityAds.show(playingActivity, placementName);
        }
        AdStatsReporter.reportUnity(context, sid, 0);
    }
}
