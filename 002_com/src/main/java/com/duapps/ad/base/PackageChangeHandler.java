/*
 * Remembers which packages loaded DU ads promote, keyed by package name with the ad id as the
 * value. When a package-added broadcast names one of them, it reports an install and forgets the
 * entry.
 */
package com.duapps.ad.base;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.duapps.ad.entity.AdData;
import com.duapps.ad.stats.StatsReporter;

/**
 * 记录 DU 广告推广的应用, 应用安装后上报
 */
public class PackageChangeHandler {
    private static final String PREFS = "du_ad_promoted_packages";

    /** 记录已加载广告推广的包名 */
    public static void onAdLoaded(Context context, AdData ad) {
        // A later ad for the same package overwrites the stored id.
        prefs(context).edit().putLong(ad.pkgName, ad.id).apply();
    }

    public static void onPackageAdded(Context context, Intent intent) {
        if (intent.getData() == null) {
            return;
        }
        // For a package URI such as "package:com.x", the scheme-specific part is the package name.
        String pkgName = intent.getData().getSchemeSpecificPart();
        SharedPreferences prefs = prefs(context);
        if (prefs.contains(pkgName)) {
            AdData ad = new AdData();
            ad.id = prefs.getLong(pkgName, 0);
            ad.pkgName = pkgName;
            StatsReporter.reportInstall(context, ad);
            // The entry is removed after reporting, so a repeated broadcast for the same package
            // reports nothing further.
            prefs.edit().remove(pkgName).apply();
        }
    }

    public static String getLcValue() {
        return DuAdNetwork.getChannel();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
