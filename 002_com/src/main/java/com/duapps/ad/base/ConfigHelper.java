/*
 * Reads configuration values used by requests and clicks, from the package manager and from a
 * private preferences file.
 */
package com.duapps.ad.base;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

/**
 * 请求与点击用到的配置
 */
public final class ConfigHelper {
    private static final String PREFS = "du_ad_config";

    private ConfigHelper() {
    }

    /** "pk": 设备上安装的非系统应用, 逗号分隔 */
    public static String getPkValue(Context ctx) {
        StringBuilder pk = new StringBuilder();
        // Packages flagged FLAG_SYSTEM are skipped. The rest are joined with commas, e.g.
        // "a.b,c.d", and the result is an empty string when none qualify.
        for (PackageInfo info : ctx.getPackageManager().getInstalledPackages(0)) {
            if (info.applicationInfo != null && (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                if (pk.length() > 0) {
                    pk.append(',');
                }
                pk.append(info.packageName);
            }
        }
        return pk.toString();
    }

    /** 服务器配置的浏览器优先级 (JSON 数组), 未配置时为 null */
    public static String getBrowserPriorityList(Context ctx) {
        // Reads the browser_priority key from the private preferences file.
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("browser_priority", null);
    }
}
