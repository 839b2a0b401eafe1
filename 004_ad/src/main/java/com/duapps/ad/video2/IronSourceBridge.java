/*
 * Fans one ironSource RewardedVideoListener out to many IronSourceVideoChannel objects keyed by
 * placement name. Each channel registers through setRewardedVideoListener, which also installs the
 * shared dispatcher. showRewardedVideo must run before the ad is shown, because each playback
 * callback is routed by the placement it last recorded.
 */
package com.duapps.ad.video2;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * ironSource 只有一个全局的 RewardedVideoListener: 可用状态分给所有广告位的 IronSourceVideoChannel,
 * 播放回调只给正在展示的 placement
 */
public final class IronSourceBridge {
    /**
     * A second channel registered under the same name replaces the first; null names are stored
     * under the empty string.
     */
    private static final Map<String, IronSourceVideoChannel> channels = new ConcurrentHashMap<>();
    /**
     * Volatile, so a callback thread sees the latest value written by showRewardedVideo. Its
     * initial empty value matches only a channel registered with a null or empty name.
     */
    private static volatile String showingPlacement = "";

    private static final RewardedVideoListener dispatcher = new RewardedVideoListener() {
        @Override
        public void onRewardedVideoAdOpened() {
            // When no channel is registered under showingPlacement, the callback is dropped
            // silently; every playback callback below does the same lookup.
            IronSourceVideoChannel channel = channels.get(showingPlacement);
            if (channel != null) {
                channel.listener.onRewardedVideoAdOpened();
            }
        }

        @Override
        public void onRewardedVideoAdClosed() {
            IronSourceVideoChannel channel = channels.get(showingPlacement);
            if (channel != null) {
                channel.listener.onRewardedVideoAdClosed();
            }
        }

        @Override
        public void onRewardedVideoAvailabilityChanged(boolean available) {
            // Every channel receives the same availability flag, whatever placement it serves.
            for (IronSourceVideoChannel channel : channels.values()) {
                channel.listener.onRewardedVideoAvailabilityChanged(available);
            }
        }

        @Override
        public void onRewardedVideoAdStarted() {
            IronSourceVideoChannel channel = channels.get(showingPlacement);
            if (channel != null) {
                channel.listener.onRewardedVideoAdStarted();
            }
        }

        @Override
        public void onRewardedVideoAdEnded() {
            IronSourceVideoChannel channel = channels.get(showingPlacement);
            if (channel != null) {
                channel.listener.onRewardedVideoAdEnded();
            }
        }

        @Override
        public void onRewardedVideoAdRewarded(Placement placement) {
            IronSourceVideoChannel channel = channels.get(showingPlacement);
            if (channel != null) {
                channel.listener.onRewardedVideoAdRewarded(placement);
            }
        }

        @Override
        public void onRewardedVideoAdShowFailed(IronSourceError error) {
            IronSourceVideoChannel channel = channels.get(showingPlacement);
            if (channel != null) {
                channel.listener.onRewardedVideoAdShowFailed(error);
            }
        }

        @Override
        public void onRewardedVideoAdClicked(Placement placement) {
            IronSourceVideoChannel channel = channels.get(showingPlacement);
            if (channel != null) {
                channel.listener.onRewardedVideoAdClicked(placement);
            }
        }
    };

    public static void setRewardedVideoListener(IronSourceVideoChannel channel, String placementName) {
        channels.put(placementName == null ? "" : placementName, channel);
        // The same dispatcher instance is installed on each call, so repeated registrations leave
        // one listener with the SDK.
        IronSource.setRewardedVideoListener(dispatcher);
    }

    /** 只记下要展示的 placement, 展示本身由调用方交给 IronSource */
    public static void showRewardedVideo(String placementName) {
        // null becomes the empty string, matching the key used when registering.
        showingPlacement = placementName == null ? "" : placementName;
    }
}
