/*
 * Reads the banner refresh interval in milliseconds from the SDK's private preferences file, and
 * returns 10000 when none is stored.
 */
package com.duapps.ad.base;

import android.content.Context;

/**
 * SDK的SharedPreferences配置
 */
public class SharedPrefsUtils {
    private static final String PREFS_NAME = "_toolbox_prefs";
    private static final String KEY_BANNER_REFRESH_INTERVAL = "banner_refresh_interval";
    public static final int DEFAULT_BANNER_REFRESH_INTERVAL = 10000;

    /**
     * Banner拉取广告的间隔(ms)
     */
    public static int getBannerRefreshInterval(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getInt(KEY_BANNER_REFRESH_INTERVAL, DEFAULT_BANNER_REFRESH_INTERVAL);
    }
}
