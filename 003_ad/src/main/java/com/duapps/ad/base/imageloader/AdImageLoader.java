/*
 * Loads ad images into ImageViews through Universal Image Loader, with memory and disk caching,
 * and passes its start, success and failure callbacks on to an AdImageLoadListener. On first use,
 * the library's global loader is set up with default settings from the view's application context.
 */
package com.duapps.ad.base.imageloader;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * 广告图片加载，基于Universal Image Loader
 */
public class AdImageLoader {
    private static final AdImageLoader INSTANCE = new AdImageLoader();

    /**
     * One options object is shared by all loads, so every image is cached in memory and on disk.
     */
    private final DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(true).build();

    public static AdImageLoader getInstance() {
        return INSTANCE;
    }

    /**
     * 异步加载图片到imageView，errorNo为FailReason.FailType的序号
     */
    public void loadImage(String url, ImageView imageView, final AdImageLoadListener listener) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        // Locked so that two threads making their first call do not both set up the global loader.
        synchronized (this) {
            if (!imageLoader.isInited()) {
                imageLoader.init(ImageLoaderConfiguration.createDefault(
                        imageView.getContext().getApplicationContext()));
            }
        }
        imageLoader.displayImage(url, imageView, options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                // Each callback calls the listener directly, so the listener must not be null.
                listener.onLoadStarted(imageUri, view);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                listener.onLoadComplete(imageUri, view, loadedImage);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // The failure reason becomes the ordinal of its FailType, so the codes follow that
                // enum's order.
                listener.onLoadFailed(imageUri, view, failReason.getType().ordinal());
            }
        });
    }
}
