/*
 * Implementers must supply the start, end, error and playable callbacks, while click, video
 * completion and close have empty defaults.
 */
package com.duapps.ad.video;

import com.duapps.ad.AdError;

/**
 * 激励视频广告回调, 在主线程调用
 */
public interface DuVideoAdListener {
    void onAdStart();

    void onAdEnd(AdResult adResult);

    void onAdError(AdError error);

    void onAdPlayable();

    default void onAdClick() {
    }

    default void onVideoCompleted() {
    }

    default void onAdClose() {
    }
}
