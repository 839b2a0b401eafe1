package com.duapps.ad;

/**
 * 一个广告位表示一个广告<br>
 */
public interface AdSlot {
    // 加载广告
    void load();

    // 显示广告
    void show();

    // 释放广告资源
    void release();

    // 销毁广告
    void destroy();
}
