/*
 * Callback for FacebookNativeAd loads. fromCache tells whether the loaded ad came from a cache.
 */
package com.duapps.ad.entity;

/**
 * FacebookNativeAd 的加载回调
 */
public interface AdLoadListener {
    void onAdLoaded(FacebookNativeAd ad, boolean fromCache);

    void onAdClicked(FacebookNativeAd ad);

    void onAdError(int code, String message);
}
