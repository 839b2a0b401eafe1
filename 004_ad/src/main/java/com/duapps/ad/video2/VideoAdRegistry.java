/*
 * Enum singleton holding one process-wide concurrent map from string keys to NativeAdParcel
 * values; getInstance returns INSTANCE.
 */
package com.duapps.ad.video2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public enum VideoAdRegistry {

    INSTANCE;

    private static final String TAG = VideoAdRegistry.class.getSimpleName();

    public static VideoAdRegistry getInstance() {
        return INSTANCE;
    }

    public final Map<String, NativeAdParcel> adsByKey = new ConcurrentHashMap<>();
}
