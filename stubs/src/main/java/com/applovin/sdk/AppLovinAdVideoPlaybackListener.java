/*
 * Stand-in for AppLovin's AppLovinAdVideoPlaybackListener (not served as a jar): the callbacks the
 * project implements.
 */
package com.applovin.sdk;

public interface AppLovinAdVideoPlaybackListener {
    void videoPlaybackBegan(AppLovinAd ad);

    void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched);
}
