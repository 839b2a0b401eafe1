/*
 * Lazily configures the shared Universal Image Loader singleton with a 10 MiB disk cache the first
 * time an instance is requested, unless auto-initialization has been turned off.
 */
package com.elmelia.ads.lw;

import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class ImageLoaderHelper {
	private static boolean imageLoaderInitialized = false;
	private static boolean autoInitEnabled = true;
	
	/**
	 * Call this before the first getInstance so the host app can configure ImageLoader itself.
	 */
	public static void disableToolboxInitImageLoader() {
        autoInitEnabled = false;
    }
	
	private static void initImageLoader(Context context) {
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).diskCacheSize(10 * 1024 * 1024).build();
		ImageLoader.getInstance().init(config);
	}
	
	public static ImageLoader getInstance(Context context) {
        // Double-checked under the class lock, so only one caller configures the loader.
        if ( autoInitEnabled && !imageLoaderInitialized) {
            synchronized (ImageLoaderHelper.class) {
                if (autoInitEnabled && !imageLoaderInitialized) {
                    initImageLoader(context);
                    imageLoaderInitialized = true;
                }
            }
        }
        return ImageLoader.getInstance();
    }
}
