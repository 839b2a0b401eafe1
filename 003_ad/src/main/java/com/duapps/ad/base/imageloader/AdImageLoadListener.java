/*
 * Callbacks for one image load: it started, it finished with a bitmap, or it failed with a numeric
 * error code.
 */
package com.duapps.ad.base.imageloader;

import android.graphics.Bitmap;
import android.view.View;

/**
 * 图片加载回调
 */
public interface AdImageLoadListener {
    void onLoadStarted(String url, View view);

    void onLoadComplete(String url, View view, Bitmap bitmap);

    void onLoadFailed(String url, View view, int errorNo);
}
