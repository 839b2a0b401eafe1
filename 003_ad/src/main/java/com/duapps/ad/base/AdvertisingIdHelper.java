/*
 * Resolves the device advertising ID off the main thread, first through Google Play services
 * reached by reflection, then through AdvertisingIdFetcher when that yields null or an empty
 * string. Each failure along the reflective path is logged and turned into null rather than
 * thrown, and naming the Play services class by string keeps it out of the compile-time imports.
 */
package com.duapps.ad.base;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.duapps.ad.util.CommonUtils;

import java.lang.reflect.Method;

/**
 * 广告id获取
 */
public final class AdvertisingIdHelper {

    // 获取广告信息id，需要启动后台线程获取
    public static String getAdvertisingId(Context context) {
        // main thread throw error
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Callers such as RequestParamsBuilder.buildRequestParams must therefore run on a
            // background thread.
            throw new IllegalStateException("Cannot get advertising info on main thread.");
        }
        String goid = getGmsAdvertisingId(context);

        if (TextUtils.isEmpty(goid)) {
            goid = getFallbackAdvertisingId(context);
        }
        ToolboxLogger.logDebug("GMS", "getAdvertisingId = " + goid);
        return goid;
    }

    private static String getGmsAdvertisingId(Context context) {
        Method method = CommonUtils.getMethodByName("com.google.android.gms.ads.identifier.AdvertisingIdClient", "getAdvertisingIdInfo",
                new Class[]{Context.class});
        if (method == null) {
            ToolboxLogger.logDebug("GMS", "getAdvertisingIdInfo =  null");
            return null;
        }

        Object advertisingInfo = CommonUtils.invokeMethod(null, method, new Object[]{context});
        if (advertisingInfo == null) {
            ToolboxLogger.logDebug("GMS", "advertisingInfo =  null");
            return null;
        }

        Method idMethod = CommonUtils.getMethod(advertisingInfo.getClass(), "getId", new Class[0]);
        Method isLimitAdMethod = CommonUtils.getMethod(advertisingInfo.getClass(), "isLimitAdTrackingEnabled", new Class[0]);
        if (idMethod == null || isLimitAdMethod == null) {
            ToolboxLogger.logDebug("GMS", "getId =  null or isLimitAdTrackingEnabled = null");
            return null;
        }
        // 用户关闭了广告跟踪: 不给出广告id
        if (Boolean.TRUE.equals(CommonUtils.invokeMethod(advertisingInfo, isLimitAdMethod, new Object[0]))) {
            return null;
        }

        return (String) CommonUtils.invokeMethod(advertisingInfo, idMethod, new Object[0]);
    }

    private static String getFallbackAdvertisingId(Context context) {
        try {
            AdvertisingIdFetcher.AdInfo adInfo = AdvertisingIdFetcher.fetchInfo(context);
            return adInfo == null ? null : adInfo.getAdvertisingId();
        } catch (Exception e) {
            return null;
        }
    }
}
