/*
 * Callback through which a DuNativeAd reports its load result or a click.
 */
package com.duapps.ad;

/**
 * DuNativeAd 的回调
 */
public interface DuAdListener {
    void onError(DuNativeAd ad, AdError error);

    void onAdLoaded(DuNativeAd ad);

    void onClick(DuNativeAd ad);
}
