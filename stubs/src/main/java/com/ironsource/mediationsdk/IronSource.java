/*
 * Stand-in for ironSource's IronSource (not served as a jar): the rewarded video members the project
 * calls. init with a non-empty app key makes a rewarded video available, an empty key makes none,
 * reported on the main looper; showRewardedVideo fires the open, start, end, reward and close
 * callbacks.
 */
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

public final class IronSource {
    public enum AD_UNIT {
        REWARDED_VIDEO
    }

    private static RewardedVideoListener listener;
    private static boolean available;

    private IronSource() {
    }

    public static void setRewardedVideoListener(RewardedVideoListener rewardedVideoListener) {
        listener = rewardedVideoListener;
    }

    public static void init(Activity activity, final String appKey, AD_UNIT... adUnits) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                available = !TextUtils.isEmpty(appKey);
                listener.onRewardedVideoAvailabilityChanged(available);
            }
        });
    }

    public static boolean isRewardedVideoAvailable() {
        return available;
    }

    public static void showRewardedVideo(final String placementName) {
        if (!available) {
            listener.onRewardedVideoAdShowFailed(new IronSourceError(509, "no ads to show"));
            return;
        }
        available = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onRewardedVideoAdOpened();
                listener.onRewardedVideoAdStarted();
                listener.onRewardedVideoAdEnded();
                // The reward is fixed and placementName is ignored here, unlike ironSource, which
                // rewards by the named placement's settings.
                listener.onRewardedVideoAdRewarded(new Placement("reward", 1));
                listener.onRewardedVideoAdClosed();
            }
        });
    }
}
