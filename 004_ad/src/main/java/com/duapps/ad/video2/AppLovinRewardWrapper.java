/*
 * Holds one preloaded AppLovin incentivized interstitial plus the loader's listeners, so it can be
 * shown later as a VideoAdItem. Validity and readiness both come from the interstitial's
 * isAdReadyToDisplay. Release dismisses the interstitial and drops every reference; after that
 * isReady returns false and show does nothing.
 */
package com.duapps.ad.video2;

import android.content.Context;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;

public final class AppLovinRewardWrapper implements VideoAdItem {

    private AppLovinIncentivizedInterstitial interstitial;
    private AppLovinAdRewardListener rewardListener;
    private AppLovinAdVideoPlaybackListener playbackListener;
    private AppLovinAdDisplayListener displayListener;
    private AppLovinAdClickListener clickListener;

    public AppLovinRewardWrapper(AppLovinIncentivizedInterstitial interstitial,
                          AppLovinAdRewardListener rewardListener,
                          AppLovinAdVideoPlaybackListener playbackListener,
                          AppLovinAdDisplayListener displayListener,
                          AppLovinAdClickListener clickListener) {
        this.interstitial = interstitial;
        this.rewardListener = rewardListener;
        this.playbackListener = playbackListener;
        this.displayListener = displayListener;
        this.clickListener = clickListener;
    }

    @Override
    public final String getChannel() {
        return "applovinvideo";
    }

    @Override
    public final boolean isValid() {
        // Validity has no separate check; it is the same as readiness.
        return isReady();
    }

    @Override
    public final boolean isReady() {
        if (interstitial == null) {
            return false;
        }
        return interstitial.isAdReadyToDisplay();
    }

    @Override
    public final boolean release() {
        if (interstitial != null) {
            interstitial.dismiss();
        }
        interstitial = null;
        rewardListener = null;
        playbackListener = null;
        displayListener = null;
        clickListener = null;
        // Always reports success, even when there was nothing to dismiss.
        return true;
    }

    @Override
    public final void show(Context context, int sid) {
        if (interstitial != null) {
            interstitial.show(context, rewardListener, playbackListener, displayListener, clickListener);
            // The show event uses the sid passed in by the caller, and is reported only when an
            // interstitial was present.
            AdEventReporter.reportAppLovinEvent(context, sid, 0);
        }
    }
}
