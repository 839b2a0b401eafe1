package com.duapps.ad.reward;

import android.content.Context;

import com.ironsource.mediationsdk.IronSource;

public class IronSourceRewardedAd implements AdProvider {
    private static final String TAG = IronSourceRewardedAd.class.getSimpleName();

    private final String placementName;

    public IronSourceRewardedAd(String placementName) {
        this.placementName = placementName;
    }

    @Override
    public final String getName() {
        return "ironsource";
    }

    @Override
    public final boolean isReady() {
        return IronSource.isRewardedVideoAvailable();
    }

    @Override
    public final boolean isPreloadable() {
        return false;
    }

    @Override
    public final void show(final Context context, final int sid) {
        IronSourceBridge.showRewardedVideo(placementName);
        IronSource.showRewardedVideo(placementName);
        AdStatsReporter.reportIronSource(context, sid, 0);
    }
}
