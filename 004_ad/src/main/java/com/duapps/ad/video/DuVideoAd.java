/*
 * Contract for one placement's video ad: load it, check isAdPlayable, then call playAd, with
 * listeners managed through the add, set, remove and clear methods.
 */
package com.duapps.ad.video;

import android.content.Context;

/**
 * 一个广告位的激励视频广告
 */
public interface DuVideoAd {
    void load();

    boolean isAdPlayable();

    void playAd(Context context);

    void addListener(DuVideoAdListener listener);

    void setListener(DuVideoAdListener listener);

    void removeListener(DuVideoAdListener listener);

    void clearListener();
}
