package com.duapps.ad;

import com.duapps.ad.entity.base.NativeAdData;

/**
 * Ad load listener
 */
public interface NativeAdLoadListener {

    /**
     * Called when an ad is successfully loaded.
     */
    void onAdLoaded(NativeAdData ad);

    /**
     * Called if we fail to receive an ad.
     */
    void onAdError(AdError error);

    /**
     * Called when an ad is clicked.
     */
    void onAdClicked();
}
