/*
 * Adapts a Facebook RewardedVideoAd to AdProvider: readiness comes from the SDK's loaded flag,
 * Wi-Fi is never required, and showing also reports a stats event.
 */
package com.duapps.ad.reward;

import android.content.Context;

import com.facebook.ads.RewardedVideoAd;

public final class FacebookRewardedAd implements AdProvider {
    private final RewardedVideoAd rewardedVideoAd;

    public FacebookRewardedAd(RewardedVideoAd rewardedVideoAd) {
        this.rewardedVideoAd = rewardedVideoAd;
    }

    @Override
    public String getPlatformName() {
        return "facebook";
    }

    @Override
    public boolean isReady() {
        // Reflects only the SDK's loaded flag.
        return rewardedVideoAd.isAdLoaded();
    }

    @Override
    public boolean isOnlyWifi() {
        return false;
    }

    @Override
    public void show(Context context, int placementId) {
        rewardedVideoAd.show();
        AdStatsReporter.reportFacebook(context, placementId, 0);
    }
}
