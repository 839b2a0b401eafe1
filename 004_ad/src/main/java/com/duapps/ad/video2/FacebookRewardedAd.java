/*
 * Wraps a loaded Facebook RewardedVideoAd as a cached ad. It is ready only while loaded and not
 * invalidated; release destroys it, and show plays it and reports an event for the placement.
 */
package com.duapps.ad.video2;

import android.content.Context;

import com.facebook.ads.RewardedVideoAd;

public final class FacebookRewardedAd extends BaseCachedAd {
    private final RewardedVideoAd rewardedVideoAd;

    public FacebookRewardedAd(final RewardedVideoAd rewardedVideoAd) {
        this.rewardedVideoAd = rewardedVideoAd;
    }

    @Override
    public final boolean isReady() {
        return rewardedVideoAd.isAdLoaded() && !rewardedVideoAd.isAdInvalidated();
    }

    @Override
    public final boolean release() {
        rewardedVideoAd.destroy();
        return false;
    }

    @Override
    public final String getChannel() {
        return "facebook";
    }

    @Override
    public final void show(Context context, int placement) {
        rewardedVideoAd.show();
        // The event is reported right after show() is called, not when the impression is logged.
        AdEventReporter.reportFacebookEvent(context, placement, 0);
    }
}
