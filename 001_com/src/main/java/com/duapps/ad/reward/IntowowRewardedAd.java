/*
 * Wraps an already created RewardedVideoAd so it can be served through the AdProvider interface
 * under the network name "intowow". After destroy drops the wrapped ad, show does nothing.
 */
package com.duapps.ad.reward;

import android.content.Context;

import com.intowow.sdk.RewardedVideoAd;

/**
 * 
 * Intowow rewarded video as a {@link AdProvider}
 *
 */
public final class IntowowRewardedAd implements AdProvider {

    private RewardedVideoAd ad;
    
    public IntowowRewardedAd(RewardedVideoAd ad) {
        this.ad = ad;
    }
    
    @Override
    public String getNetworkName() {
        return "intowow";
    }

    @Override
    public boolean isValid() {
        return ad.isValid();
    }

    @Override
    public boolean destroy() {
        ad.destroy();
        ad = null;
        return false;
    }

    @Override
    public void show(Context context, int type) {
        if (ad != null) {
            ad.show();
            // Reporting happens only when an ad was actually shown, passing the caller's type and
            // 0.
            AdStatsReporter.reportIntowow(context, type, 0);
        }
    }

}
