package com.duapps.ad.video2;

import android.graphics.Bitmap;

import java.util.Collection;
import java.util.Comparator;

public final class EvictingBitmapCache implements BitmapCache {
    private final BitmapCache delegate;
    private final Comparator<String> keyComparator;

    public EvictingBitmapCache(BitmapCache bitmapCache, Comparator<String> comparator) {
        this.delegate = bitmapCache;
        this.keyComparator = comparator;
    }

    @Override
    public final boolean put(String key, Bitmap bitmap) {
        synchronized (this.delegate) {
            String matchingKey = null;
            for (String existingKey : this.delegate.keys()) {
                if (this.keyComparator.compare(key, existingKey) == 0) {
                    matchingKey = existingKey;
                    break;
                }
            }
            if (matchingKey != null) {
                this.delegate.remove(matchingKey);
            }
            return this.delegate.put(key, bitmap);
        }
    }

    @Override
    public final Bitmap get(String key) {
        return this.delegate.get(key);
    }

    @Override
    public final Bitmap remove(String key) {
        return this.delegate.remove(key);
    }

    @Override
    public final Collection<String> keys() {
        return this.delegate.keys();
    }
}
