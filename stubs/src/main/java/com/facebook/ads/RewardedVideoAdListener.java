/*
 * Stand-in for Facebook Audience Network's RewardedVideoAdListener (pre-6.x API, not served as a
 * jar): the callbacks the project implements.
 */
package com.facebook.ads;

public interface RewardedVideoAdListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);

    void onRewardedVideoCompleted();

    void onRewardedVideoClosed();
}
