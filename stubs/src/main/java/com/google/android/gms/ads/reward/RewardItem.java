/*
 * Stand-in for Google Mobile Ads' legacy reward.RewardItem (not served as a jar): the reward
 * handed to onRewarded.
 */
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
