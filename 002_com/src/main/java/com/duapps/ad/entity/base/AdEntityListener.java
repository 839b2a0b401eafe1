/*
 * Callbacks an ad entity uses to report readiness, load failure and ad events.
 */
package com.duapps.ad.entity.base;

import com.duapps.ad.AdError;

/**
 * 广告对象事件监听
 */
public interface AdEntityListener {

    public void onAdReady(AdEntity entity);

    public void onAdFailed(AdEntity entity, AdError errorInfo);

    public void onAdEvent(NativeAdData data);
}
