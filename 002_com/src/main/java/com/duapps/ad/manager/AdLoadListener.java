package com.duapps.ad.manager;

import com.duapps.ad.AdError;
import com.duapps.ad.entity.base.NativeAdData;

import java.util.List;

/**
 * 广告加载回调
 */
public interface AdLoadListener {
    /**
     * 广告加载成功回调
     * 
     * @param ads
     */
    public void onAdsLoaded(List<NativeAdData> ads);

    /**
     * 加载广告错误回调
     * 
     * @param error
     */
    public void onError(AdError error);
}
