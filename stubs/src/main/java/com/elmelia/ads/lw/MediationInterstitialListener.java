/*
 * Stand-in for the Elmelia mediation host's interstitial listener: what an adapter reports about an
 * interstitial (the partner's ad object, or the error).
 */
package com.elmelia.ads.lw;

public interface MediationInterstitialListener {
    void onInterstitialLoaded(Mediator mediator, Object ad);

    void onInterstitialShown(Mediator mediator, Object ad);

    void onInterstitialClicked(Mediator mediator, Object ad);

    void onInterstitialDismissed(Mediator mediator, Object ad);

    void onInterstitialFailed(Mediator mediator, Object ad, LVDOConstants.LVDOErrorCode errorCode);
}
