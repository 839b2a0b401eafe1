/*
 * Stand-in for the Elmelia ("LVDO") mediation host's Mediator, the base of every partner adapter: the members
 * BaiduMediator uses. The host creates an adapter with its Partner and a context, sets the listener for the
 * kind of ad it wants, and calls the adapter's methods.
 */
package com.elmelia.ads.lw;

import android.content.Context;

import java.util.List;

public abstract class Mediator {
    protected Partner mPartner;
    protected Context mContext;
    protected MediationBannerListener mBannerListener;
    protected MediationInterstitialListener mInterstitialListener;
    protected MediationRewardVideoListener mMediationRewardVideoListener;

    public Mediator(Partner partner, Context context) {
        mPartner = partner;
        mContext = context;
    }

    protected abstract void clear();

    protected abstract void resume();

    protected abstract void pause();

    protected abstract void showBannerAd();

    protected abstract void showNativeAd();

    protected abstract void loadInterstitialAd();

    protected abstract void showInterstitialAd();

    protected abstract void showPushdownAd();

    protected abstract void loadRewardedAd();

    protected abstract void showRewardedAd();

    protected abstract void init(Context context, List<Partner> partnerList);

    protected abstract int minSDKIntVersion();
}
