/*
 * Stand-in for Google Mobile Ads' legacy reward.RewardedVideoAd (not served as a jar): the members
 * the project calls. A load fills for a non-empty ad unit id and fails for an empty one, on the main
 * looper; show() fires the open, start, reward, completion and close callbacks.
 */
package com.google.android.gms.ads.reward;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
    private RewardedVideoAdListener listener;
    private boolean loaded;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(final String adUnitId, AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Any non-empty unit id fills here with no network request, unlike Google Mobile
                // Ads.
                if (TextUtils.isEmpty(adUnitId)) {
                    listener.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                } else {
                    loaded = true;
                    listener.onRewardedVideoAdLoaded();
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public String getMediationAdapterClassName() {
        return loaded ? "com.google.ads.mediation.admob.AdMobAdapter" : null;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onRewardedVideoAdOpened();
                listener.onRewardedVideoStarted();
                listener.onRewarded(new RewardItem() {
                });
                listener.onRewardedVideoCompleted();
                listener.onRewardedVideoAdClosed();
            }
        });
    }
}
