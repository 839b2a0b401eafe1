/*
 * Returns the device advertising ID, or null when none is available or ad tracking is limited; it
 * must be called from a worker thread. It first tries AdvertisingIdClient through reflection and
 * only falls back to the Binder-based AdvertisingIdFetcher when that gives an empty result. Both
 * paths withhold the ID when tracking is limited.
 */
package com.duapps.ad.base;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.duapps.ad.util.CommonUtils;

import java.lang.reflect.Method;

public final class AdvertisingIdProvider {

    /**
     * 获取 Google AdId
     */
    public static String getAdvertisingId(Context context){
        // Both lookup paths block on a service call, so the main thread is rejected up front.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot get advertising info on main thread.");
        }

        String advertisingId = fetchGmsAdId(context);

        // An empty result caused by limited tracking also reaches the fallback, which then returns
        // null as well.
        if (TextUtils.isEmpty(advertisingId)) {
            advertisingId = fetchFromService(context);
        }

        ToolboxLog.info("GMS", "getAdvertisingId = " + advertisingId);

        return advertisingId;
    }

    /**
     * 使用Google提供的API获取AdId
     */
    private static String fetchGmsAdId(Context context) {
        // Looking the class up by reflection lets this run without the client library; a null
        // Method is treated as the library being unavailable.
        Method getAdvertisingIdInfoMethod = CommonUtils.getMethodByName("com.google.android.gms.ads.identifier.AdvertisingIdClient", "getAdvertisingIdInfo", new Class[] {Context.class});
        if (getAdvertisingIdInfoMethod == null) {
             ToolboxLog.info("GMS", "getAdvertisingIdInfo =  null");
            return null;
        }
        // getAdvertisingIdInfo is static, so no target object is passed.
        Object advertisingInfo = CommonUtils.invokeMethod(null, getAdvertisingIdInfoMethod, new Object[] {context});
        if (advertisingInfo == null) {
             ToolboxLog.info("GMS", "advertisingInfo =  null");
            return null;
        }
        Method getIdMethod = CommonUtils.getMethod(advertisingInfo.getClass(), "getId", new Class[] {});
        Method isLimitAdTrackingEnabledMethod = CommonUtils.getMethod(advertisingInfo.getClass(), "isLimitAdTrackingEnabled", new Class[] {});
        if (getIdMethod == null || isLimitAdTrackingEnabledMethod == null) {
             ToolboxLog.info("GMS", "getId =  null or isLimitAdTrackingEnabled = null");
            return null;
        }
        // 用户关闭了广告跟踪: 不给出广告id
        if (Boolean.TRUE.equals(CommonUtils.invokeMethod(advertisingInfo, isLimitAdTrackingEnabledMethod, new Object[0]))) {
            return null;
        }

        String idStr = (String)CommonUtils.invokeMethod(advertisingInfo, getIdMethod, new Object[0]);

        return idStr;
    }

    /**
     * 使用Google提供的Service进行获取id信息
     */
    private static String fetchFromService(Context context) {
        try {
            // Exceptions from fetchInfo are logged and turned into null, so the caller sees no ID
            // instead of an error.
            AdvertisingIdFetcher.AdInfo adInfo = AdvertisingIdFetcher.fetchInfo(context);
            return adInfo == null ? null : adInfo.getAdvertisingId();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
