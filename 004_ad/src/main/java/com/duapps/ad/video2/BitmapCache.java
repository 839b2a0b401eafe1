package com.duapps.ad.video2;

import android.graphics.Bitmap;

import java.util.Collection;

public interface BitmapCache {
    boolean put(String key, Bitmap bitmap);

    Bitmap get(String key);

    Bitmap remove(String key);

    Collection<String> keys();
}
