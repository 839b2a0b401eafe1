/*
 * Common interface for DU and Audience Network native ads: their content, cache validity, view
 * registration and click callback. getAdType returns one of the CHANNEL_TYPE constants.
 */
package com.duapps.ad.entity.base;

import android.view.View;

import com.duapps.ad.DuAdDataCallBack;
import com.duapps.ad.entity.VideoController;

import java.util.List;

/**
 * 一条原生广告的数据
 */
public interface NativeAdData {
    int CHANNEL_TYPE_DU = 1;
    int CHANNEL_TYPE_FACEBOOK = 2;

    String getId();

    String getTitle();

    String getBody();

    String getSocialContext();

    String getIconUrl();

    String getCoverImageUrl();

    String getCallToAction();

    float getStarRating();

    String getSourceTag();

    int getAdType();

    int getPriority();

    Object getNativeAd();

    VideoController getVideoController();

    boolean isCacheValid();

    void registerView(View view);

    void registerView(View view, List<View> clickableViews);

    void unregisterView();

    void destroy();

    /** 广告被点击时回调 callBack.onAdClick() */
    void setCallBack(DuAdDataCallBack callBack);
}
