/*
 * Stand-in for the Elmelia mediation host's rewarded-video listener: what an adapter reports about a
 * rewarded video (the partner's ad object, or the error).
 */
package com.elmelia.ads.lw;

public interface MediationRewardVideoListener {
    void onRewardedVideoLoaded(Mediator mediator, Object ad);

    void onRewardedVideoShown(Mediator mediator, Object ad);

    void onRewardedVideoCompleted(Mediator mediator, Object ad);

    void onRewardedVideoDismissed(Mediator mediator, Object ad);

    void onRewardedVideoShownError(Mediator mediator, Object ad, LVDOConstants.LVDOErrorCode errorCode);
}
