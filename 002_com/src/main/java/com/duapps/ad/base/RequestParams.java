/*
 * Builds the name-value list sent with each request. It combines a cached set of device and app
 * fields, filled once, with per-call fields such as operator, advertising ID, locale, network type
 * and the caller's ls value. buildParams runs initParams, copies the cached list and appends the
 * per-call entries, leaving out op, goid, aid and lc when they are empty. Because it calls
 * AdvertisingIdProvider, buildParams has to run off the main thread.
 */
package com.duapps.ad.base;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import com.duapps.ad.util.CommonUtils;

/**
 * 存放请求统一参数给单例对象
 *
 */
public final class RequestParams {

    /**
     * A shared cache that is appended to only inside initParams, under the class lock.
     */
    private static final List<NameValuePair> params = new ArrayList<NameValuePair>();
    private static boolean isInit = false;

    private RequestParams() {
    }

    public static void initParams(Context ctx) {
        synchronized (RequestParams.class) {
            // Later calls return at once, so values read on the first call, such as screen size,
            // are never refreshed.
            if (isInit) {
                return;
            }
            // screen size.
            String h = DeviceInfo.getScreenHeight(ctx);
            params.add(new BasicNameValuePair("h", h));

            String w = DeviceInfo.getScreenWidth(ctx);
            params.add(new BasicNameValuePair("w", w));

            String model = DeviceInfo.getModel();// model
            params.add(new BasicNameValuePair("model", model));

            String vendor = DeviceInfo.getVendor();// vendor
            params.add(new BasicNameValuePair("vendor", vendor));

            String api = DeviceInfo.getSdkVersion();// android api version
            params.add(new BasicNameValuePair("sdk", api));

            String dpi = DeviceInfo.getDpi(ctx);// dpi
            params.add(new BasicNameValuePair("dpi", dpi));

            params.add(new BasicNameValuePair("sv", "1.0.9.1"));
            params.add(new BasicNameValuePair("svn", "HW-1.0.9.1"));

            String pkg = DeviceInfo.getPackageName(ctx);
            params.add(new BasicNameValuePair("pkg", pkg));

            int appVersion = DeviceInfo.getVersionCode(ctx);
            String v = String.valueOf(appVersion);
            params.add(new BasicNameValuePair("v", v));

            String vn = DeviceInfo.getVersionName(ctx);
            params.add(new BasicNameValuePair("vn", vn));

            // This flag is set only after every cached entry has been added.
            isInit = true;
        }
    }

    public static List<NameValuePair> buildParams(Context ctx, String ls,
            boolean addPk) {
        initParams(ctx);
        // Copying the list keeps the per-call entries out of the shared cache.
        List<NameValuePair> requestParams = new ArrayList<NameValuePair>(params);
        String op = DeviceInfo.getOperator(ctx);
        if (!TextUtils.isEmpty(op)) {
            requestParams.add(new BasicNameValuePair("op", op));
        }

        // goid
        String goid = AdvertisingIdProvider.getAdvertisingId(ctx);
        if (!TextUtils.isEmpty(goid)) {
            // The goid value is RSB_ followed by CommonUtils.encode applied to the ID.
            StringBuilder builder = new StringBuilder("RSB_");
            builder.append(CommonUtils.encode(goid));
            requestParams.add(new BasicNameValuePair("goid", builder.toString()));
        }

        String locale = DeviceInfo.getLocale(ctx);
        // The locale and ntt entries are added even when their values are empty, unlike op, goid,
        // aid and lc.
        requestParams.add(new BasicNameValuePair("locale", locale));// locale

        String ntt = DeviceInfo.getNetworkType(ctx);
        requestParams.add(new BasicNameValuePair("ntt", ntt));// ntt

        requestParams.add(new BasicNameValuePair("ls", ls));

        String aid = CommonUtils.getAndroidId(ctx);
        if (!TextUtils.isEmpty(aid)) {
            requestParams.add(new BasicNameValuePair("aid", aid));
        }

        if (addPk) {
            // The pk entry is added only when the caller asks for it through addPk.
            requestParams.add(new BasicNameValuePair("pk", ConfigHelper.getPkValue(ctx)));
        }
        String lc = PackageChangeHandler.getLcValue();
        if (!TextUtils.isEmpty(lc)) {
            requestParams.add(new BasicNameValuePair("lc", lc));
        }

        return requestParams;
    }

}
