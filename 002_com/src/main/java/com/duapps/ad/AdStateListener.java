package com.duapps.ad;

/**
 * 监听广告View显示和隐藏的回调
 */
public interface AdStateListener {
    // 显示
    void onShow();

    // 隐藏
    void onHide();
}
