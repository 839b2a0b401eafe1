/*
 * Callback through which a single ad's data reports loading, errors and clicks to its owner.
 */
package com.duapps.ad;

import com.duapps.ad.entity.base.NativeAdData;

/**
 * 单条广告数据的回调
 */
public interface DuAdDataCallBack {
    void onAdLoaded(NativeAdData ad);

    void onAdError(AdError error);

    void onAdClick();
}
