/*
 * Maps a channel name from configuration to the loader that fetches ads for it, and filters
 * channel lists down to the names in ChannelNames.channels. Each third-party loader is built only
 * if a marker class from its SDK is on the classpath. An app without that SDK therefore gets null
 * and a log warning instead of a class-loading failure.
 */
package com.duapps.ad.video2;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ChannelFactory {

    private static final String TAG = ChannelFactory.class.getSimpleName();

    /**
     * Returns null for an unknown name or a missing SDK, and VideoChannelManager.createChannels
     * skips null results. The "download" channel needs no class check.
     */
    public static BaseVideoAd<VideoAdItem> createChannel(int sid, final String channel, Context context) {
        BaseVideoAd<VideoAdItem> videoAd = null;

        if ("download".equals(channel)) {
            videoAd = new VideoCacheLoader(context, sid);
        } else if ("facebook".equals(channel)) {
            if (AdStatusChecker.isClassPresent("com.facebook.ads.RewardedVideoAdListener")) {
                videoAd = new FacebookVideoLoader(context, sid);
            } else {
                Log.w("AD_CHANNEL_ERROR", "Facebook rewarded video ad class not found");
            }
        } else if ("admobv".equals(channel)) {
            if (AdStatusChecker.isClassPresent("com.google.android.gms.ads.reward.RewardedVideoAd")) {
                videoAd = new AdmobRewardLoader(context, sid);
            } else {
                Log.w("AD_CHANNEL_ERROR", "AdMob rewarded video ad class not found");
            }
        } else if ("unity".equals(channel)) {
            if (AdStatusChecker.isClassPresent("com.unity3d.ads.IUnityAdsListener")) {
                videoAd = new UnityAdapter(context, sid);
            } else {
                Log.w("AD_CHANNEL_ERROR", "Unity rewarded video ad class not found");
            }
        } else if ("ironsource".equals(channel)) {
            if (AdStatusChecker.isClassPresent("com.ironsource.mediationsdk.sdk.RewardedVideoListener")) {
                videoAd = new IronSourceVideoChannel(context, sid);
            } else {
                Log.w("AD_CHANNEL_ERROR", "IronSource rewarded video ad class not found");
            }
        } else if ("applovinvideo".equals(channel)) {
            if (AdStatusChecker.isClassPresent("com.applovin.sdk.AppLovinSdk")) {
                videoAd = new AppLovinRewardLoader(context, sid);
            } else {
                Log.w("AD_CHANNEL_ERROR", "Applovin rewarded video ad class not found");
            }
        } else {
            "Unsupport error video channel:".concat(String.valueOf(channel));
            VideoAdSdk.isDebugEnabled();
        }

        return videoAd;
    }

    /**
     * Keeps input order and duplicates, and drops any name not in the supported list. Example: if
     * "unity" is supported, ["unity","x","unity"] becomes ["unity","unity"]. The initial capacity
     * is only a sizing hint.
     */
    static List<String> filterKnownChannels(List<String> list) {
        List<String> filtered = new ArrayList<>(ChannelNames.channels.length);
        List<String> supported = Arrays.asList(ChannelNames.channels);
        for (int i = 0; i < list.size(); i++) {
            String channel = list.get(i);
            if (supported.contains(channel)) {
                filtered.add(channel);
            }
        }

        return filtered;
    }
}
