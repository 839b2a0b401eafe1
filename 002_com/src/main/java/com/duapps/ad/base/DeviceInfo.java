/*
 * Collects device and app details for request parameters. Most values come back as strings, and
 * lookups that can fail have fallbacks instead of throwing.
 */
package com.duapps.ad.base;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.Locale;

/**
 * 请求参数中的设备与应用信息
 */
public final class DeviceInfo {

    private DeviceInfo() {
    }

    public static String getScreenHeight(Context ctx) {
        // Height in pixels as a decimal string, from the current display metrics, so it follows
        // the current orientation.
        return String.valueOf(ctx.getResources().getDisplayMetrics().heightPixels);
    }

    public static String getScreenWidth(Context ctx) {
        return String.valueOf(ctx.getResources().getDisplayMetrics().widthPixels);
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getVendor() {
        return Build.MANUFACTURER;
    }

    public static String getSdkVersion() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    public static String getDpi(Context ctx) {
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        return String.valueOf(metrics.densityDpi);
    }

    public static String getPackageName(Context ctx) {
        return ctx.getPackageName();
    }

    public static int getVersionCode(Context ctx) {
        PackageInfo info = getPackageInfo(ctx);
        // 0 when the app's own package info cannot be found.
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName(Context ctx) {
        PackageInfo info = getPackageInfo(ctx);
        // An empty string when the package info is missing.
        return info == null ? "" : info.versionName;
    }

    public static String getOperator(Context ctx) {
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        // getNetworkOperator gives the MCC+MNC digits of the current network; the result is empty
        // when no TelephonyManager is available.
        return tm == null ? "" : tm.getNetworkOperator();
    }

    public static String getLocale(Context ctx) {
        Locale locale = ctx.getResources().getConfiguration().locale;
        // Language and country joined by an underscore, e.g. "en_US". A locale without a country
        // gives "en_".
        return locale.getLanguage() + "_" + locale.getCountry();
    }

    public static String getNetworkType(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // The ConnectivityManager type constant as a decimal string, e.g. "1" for TYPE_WIFI and
        // "0" for TYPE_MOBILE, or "none" when there is no active network.
        return info == null ? "none" : String.valueOf(info.getType());
    }

    private static PackageInfo getPackageInfo(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
