/*
 * Decides whether a native ad may be rendered again, using counters in the "_toolbox_prefs"
 * preferences. It allows rendering when there is no context, a zero limit, no recorded pull time,
 * or a pull more than a day old; otherwise it allows it only while the stored count is below the
 * limit.
 */
package com.duapps.ad.video2;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

public class AdLimitChecker {
    private static final String TAG = AdLimitChecker.class.getSimpleName();

    public static boolean isWithinImplLimit(Context context) {
        if (context == null) {
            return true;
        }
        context = context.getApplicationContext();
        int implLimit = readIntPref(context, "impl_limit");
        // no limit
        if (implLimit == 0) {
            return true;
        }
        String caller = "native";
        // Builds "impl_limit_native_" as the count key, so the time key below contains a double
        // underscore.
        String key = new StringBuilder("impl_limit").append("_").append(caller).append("_").toString();

        String timeKey = key + "_pull_time";
        // read pull time
        SharedPreferences preferences = context.getSharedPreferences("_toolbox_prefs", Context.MODE_PRIVATE);

        long lastPull = preferences.getLong(timeKey, 0);
        if (lastPull == 0) { // 从没拉取过
            return true;
        }
        long milDiff = System.currentTimeMillis() - lastPull;
        if (milDiff > DateUtils.DAY_IN_MILLIS) { // 24小时内没拉取，拉一把
            return true;
        }
        // 每天渲染次数小于限制，才有必要继续渲染
        int implCount = readIntPref(context, key);
        // This is always true here, since a gap of more than a day has already returned; for
        // example, limit 5 and count 5 give false.
        boolean inInterval = milDiff <= DateUtils.DAY_IN_MILLIS;
        return inInterval && implCount < implLimit;
    }

    private static int readIntPref(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences("_toolbox_prefs", Context.MODE_PRIVATE);
        return preferences.getInt(key, 0);
    }
}
