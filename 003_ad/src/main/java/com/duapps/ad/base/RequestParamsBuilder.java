/*
 * Builds the name-value list sent with an ad request. Device, SDK and host-app fields that do not
 * change are computed once into a shared static list; each request copies that list and appends
 * per-call values such as operator, encoded advertising ID, locale, network type, placement id,
 * Android ID, recommended packages and channel. Optional values are appended only when non-empty.
 */
package com.duapps.ad.base;

import android.content.Context;
import android.text.TextUtils;

import com.duapps.ad.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * ad request param builder
 *
 */
public final class RequestParamsBuilder {
    private RequestParamsBuilder() {
    }

    /**
     * Filled once by initCommonParams and read by every request afterwards; it is only ever
     * copied, never returned itself.
     */
    private static final List<NameValuePair> commonParams = new ArrayList<>();
    private static boolean commonParamsInited = false;


    /**
     * The flag is checked and set inside the class lock, so the list is filled once; later calls
     * return at once and their context is ignored, leaving values from the first caller's context.
     */
    public static void initCommonParams(Context context) {
        synchronized (RequestParamsBuilder.class) {
            if (commonParamsInited) {
                return;
            }

            commonParams.add(new BasicNameValuePair("h", DeviceInfo.getScreenHeight(context)));
            commonParams.add(new BasicNameValuePair("w", DeviceInfo.getScreenWidth(context)));
            commonParams.add(new BasicNameValuePair("model", DeviceInfo.getModel()));
            commonParams.add(new BasicNameValuePair("vendor", DeviceInfo.getVendor()));
            commonParams.add(new BasicNameValuePair("sdk", DeviceInfo.getSdkVersion()));
            commonParams.add(new BasicNameValuePair("dpi", DeviceInfo.getDpi(context)));

            // sv = sdk版本名 svn = 渠道-版本号
            commonParams.add(new BasicNameValuePair("sv", "1.0.9"));
            commonParams.add(new BasicNameValuePair("svn", "CW-1.0.9"));

            // 宿主应用的packageName versionCode versionName
            commonParams.add(new BasicNameValuePair("pkg", DeviceInfo.getPackageName(context)));
            String vcode = String.valueOf(DeviceInfo.getVersionCode(context));
            commonParams.add(new BasicNameValuePair("v", vcode));
            commonParams.add(new BasicNameValuePair("vn", DeviceInfo.getVersionName(context)));

            commonParamsInited = true;
        }

    }

    /**
     * 构建请求参数列表
     *
     * @param aid 请求的广告位id
     */
    public static List<NameValuePair> buildRequestParams(Context context, String aid, boolean isRecommend) {
        initCommonParams(context);
        // Copying keeps per-request additions out of the shared list, so params from one call
        // never leak into the next.
        List<NameValuePair> urlParams = new ArrayList<>(commonParams);

        String op = DeviceInfo.getOperator(context);
        if (!TextUtils.isEmpty(op)) {
            urlParams.add(new BasicNameValuePair("op", op));
        }
        // This call throws IllegalStateException on the main thread, so buildRequestParams must
        // run off it.
        String goid = AdvertisingIdHelper.getAdvertisingId(context);
        if (!TextUtils.isEmpty(goid)) {
            goid = "RSB_" + CommonUtils.encode(goid);
            urlParams.add(new BasicNameValuePair("goid", goid));
        }
        urlParams.add(new BasicNameValuePair("locale", DeviceInfo.getLocale(context)));
        urlParams.add(new BasicNameValuePair("ntt", DeviceInfo.getNetworkType(context)));
        // ls is always added, even when aid is null or empty.
        urlParams.add(new BasicNameValuePair("ls", aid));

        String androidID = CommonUtils.getAndroidId(context);
        if (!TextUtils.isEmpty(androidID)) {
            urlParams.add(new BasicNameValuePair("aid", androidID));
        }

        if (isRecommend) {
            urlParams.add(new BasicNameValuePair("pk", PackageUtils.getRecommendPackages(context)));
        }
        String channel = DuAdNetwork.getChannel();
        if (!TextUtils.isEmpty(channel)) {
            urlParams.add(new BasicNameValuePair("lc", channel));
        }

        return urlParams;
    }

}
