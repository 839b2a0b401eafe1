package com.duapps.ad;

public interface AdEventListener {
    void onAdLoaded(DuNativeAd wrapper, AdError error);

    void onAdClicked(DuNativeAd wrapper);

    void onAdImpression(DuNativeAd wrapper);
}
