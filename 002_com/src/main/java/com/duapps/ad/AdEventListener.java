/*
 * Callbacks reporting a native ad's load result, clicks and impressions.
 */
package com.duapps.ad;

public interface AdEventListener {
    void onAdLoaded(DuNativeAd ad, AdError error);

    void onAdClicked(DuNativeAd ad);

    void onAdImpression(DuNativeAd ad);
}
