/*
 * Hooks that run before and after a click is handed to the DuAdListener.
 */
package com.duapps.ad;

/**
 * 点击处理前后的回调
 */
public interface DuClickCallback {
    void onPreClick();

    void onFinish();
}
