package com.syretor.android.ad;

/**
 * 一次广告加载, 由 SyretorAdLoader.loadAd 返回
 */
public interface AdLoader {

    /**
     * 停止加载, 之后不再回调
     */
    void onDestroy();
}
