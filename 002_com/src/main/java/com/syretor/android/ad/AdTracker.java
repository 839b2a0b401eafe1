/*
 * Receives ad events keyed by position and, for most of them, by source id. The events are a load
 * request, its start, loaded ads, repeated ads, completion of a source, impressions and clicks.
 */
package com.syretor.android.ad;

/**
 * 广告事件统计, 由 SyretorAdLoader.setAdTracker 设置
 */
public interface AdTracker {

    void onAdLoadInvoke(String adPosition);

    void onAdLoadStart(String adPosition);

    void onAdLoad(String adPosition, String adSourceId, int adLoadedCount);

    void onAdRepeated(String adPosition, String adSourceId, int adRepeatedCount);

    void onAdLoadCompleted(String adPosition, String adSourceId, int adLoadedCount);

    void onAdImpression(String adPosition, String adSourceId);

    void onAdClicked(String adPosition, String adSourceId);
}
