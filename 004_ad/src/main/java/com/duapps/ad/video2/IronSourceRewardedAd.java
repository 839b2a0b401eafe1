/*
 * Wraps an IronSource placement as a playable item. Readiness follows the SDK's global
 * rewarded-video availability. show tells IronSourceBridge the placement before IronSource plays
 * it, then reports event 0.
 */
package com.duapps.ad.video2;

import android.content.Context;

import com.ironsource.mediationsdk.IronSource;

public class IronSourceRewardedAd implements VideoAdItem {
    private static final String TAG = IronSourceRewardedAd.class.getSimpleName();

    private final String placementName;

    public IronSourceRewardedAd(String placementName) {
        this.placementName = placementName;
    }

    @Override
    public final String getChannel() {
        return "ironsource";
    }

    @Override
    public final boolean isValid() {
        return IronSource.isRewardedVideoAvailable();
    }

    @Override
    public final boolean isReady() {
        return isValid();
    }

    @Override
    public final boolean release() {
        // Holds no resource of its own, so nothing is released.
        return false;
    }

    @Override
    public final void show(final Context context, final int sid) {
        IronSourceBridge.showRewardedVideo(placementName);
        IronSource.showRewardedVideo(placementName);
        AdEventReporter.reportIronSourceEvent(context, sid, 0);
    }
}
