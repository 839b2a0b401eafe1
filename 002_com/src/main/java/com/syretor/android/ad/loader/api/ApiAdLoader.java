/*
 * Base for ad sources fetched over HTTP. A subclass supplies the query parameters, optional
 * headers and the response parser, and this class builds the URL, performs the GET on a new thread
 * and reports success or failure. The flow is buildParams, then buildUrl with appendParam, then
 * HttpClient.get, then parseResponse. A missing or empty result at any of these steps ends in
 * onAdLoadFail. Helpers give subclasses an app label for a package, a stored device id, and an
 * advertising id kept in a static cache and in AdPreferences.
 */
package com.syretor.android.ad.loader.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.syretor.android.ad.Ad;
import com.syretor.android.ad.SyretorAdLoader;
import com.syretor.android.ad.config.AdPreferences;
import com.syretor.android.ad.http.HttpClient;
import com.syretor.android.ad.loader.BaseAdLoader;
import com.syretor.android.ad.loader.LoadParams;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

/**
 * This class wraps the logic of loading advertisement through a http url.
 */
public abstract class ApiAdLoader<CONFIG extends APIAdSourceConfig> extends BaseAdLoader<CONFIG> {

    /**
     * Shared by every instance of every subclass. It is written both by callers of
     * getAdvertisingId and by its background refresh.
     */
    private static String cachedAdvertisingId;

    private String baseUrl;

    public ApiAdLoader(Context context, String baseUrl, CONFIG adConfig, LoadParams loadParams) {
        super(context, adConfig, loadParams);
        this.baseUrl = baseUrl;
    }

    @Override
    protected void loadAd(final CONFIG adConfig, final LoadParams loadParams) {

        // The whole load runs on a new thread, including the network call and buildParams, so
        // blocking work such as getAdvertisingId can happen there. The result callbacks are
        // invoked from that thread.
        new Thread() {
            @Override
            public void run() {
                String url = buildUrl(adConfig, loadParams);
                if (TextUtils.isEmpty(url)) {
                    onAdLoadFail();
                    return;
                }

                log("loadAdOnUIThread()-> url: %s", url);
                // Subclass headers come first. A default User-Agent from the global loader config
                // is added only if the subclass did not set one and the config value is not empty.
                HashMap headers = getHeaders();
                if (headers == null) {
                    headers = new HashMap();
                }
                if (!headers.containsKey("User-Agent")) {
                    String userAgent = SyretorAdLoader.getAdLoaderConfig().getUserAgent();
                    if (!TextUtils.isEmpty(userAgent)) {
                        headers.put("User-Agent", userAgent);
                    }
                }
                String responseJSON = null;
                // Any exception from the request is logged and leaves responseJSON null, which
                // ends in onAdLoadFail below.
                try {
                    responseJSON = HttpClient.get(url, headers);
                } catch (Exception ex) {
                    ex.printStackTrace();

                    log("loadAdOnUIThread()-> %s: exception: %s", adConfig.getAdSourceId(), ex.getMessage());
                }

                // If the loader was destroyed during the request, neither callback fires.
                if (isDestroyed()) {
                    return;
                }

                log("loadAdOnUIThread()-> %s: result: %s", adConfig.getAdSourceId(), responseJSON);

                Ad ad = null;
                // An empty body fails without calling parseResponse, and a parser that returns
                // null also fails.
                if (!TextUtils.isEmpty(responseJSON)
                        && (ad = parseResponse(responseJSON, adConfig)) != null) {
                    onAdLoadSuccess(ad);
                } else {
                    onAdLoadFail();
                }
            }
        }.start();
    }

    /**
     * build url base on parameters
     */
    private String buildUrl(CONFIG adConfig, LoadParams loadParams) {
        // A null map aborts the load, and an empty map yields baseUrl unchanged.
        HashMap<String, Object> params = buildParams(adConfig, loadParams);
        if (params == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(baseUrl);
        if (!params.isEmpty()) {
            // HashMap iteration order is unspecified, so parameter order in the URL may vary.
            // Example: a baseUrl ending in /ad with {zone=5, gaid=null} gives /ad?zone=5&gaid= or
            // /ad?gaid=&zone=5.
            for (String key : params.keySet()) {
                appendParam(builder, key, params.get(key));
            }
        }
        return builder.toString();
    }

    /**
     * prepare the query parameters of the url; null makes the load fail
     */
    protected abstract HashMap<String, Object> buildParams(CONFIG adConfig, LoadParams loadParams);

    /**
     * for request headers
     */
    protected HashMap<String, String> getHeaders() {
        return null;
    }

    private void appendParam(StringBuilder builder, String key, Object value) {
        // Entries with an empty key are skipped entirely, with no separator added.
        if (TextUtils.isEmpty(key)) {
            return;
        }

        // The separator depends on whether the URL built so far contains "?" anywhere. A baseUrl
        // that already carries a query therefore gets "&" before its first appended parameter.
        if (builder.toString().contains("?")) {
            builder.append("&");
        } else {
            builder.append("?");
        }

        try {
            builder.append(URLEncoder.encode(key, "UTF-8"));
            builder.append("=");
            // Null values, and values whose text is empty, are sent as a bare key=.
            if (value != null && !TextUtils.isEmpty(value.toString())) {
                builder.append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
            }
        } catch (UnsupportedEncodingException ex) {
            // do nothing
        }
    }

    /**
     * parse the response and create the Ad object
     *
     * @return the Ad object
     */
    protected abstract Ad parseResponse(String response, CONFIG adConfig);

    /**
     * get the application's name by its package name
     */
    protected String getAppName(String packageName) {
        // Returns "" for an empty package name or when the lookup throws, for example when the
        // package is not installed.
        if (TextUtils.isEmpty(packageName)) {
            return "";
        }
        try {
            PackageManager packageManager = getContext().getPackageManager();
            return packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
                    .loadLabel(packageManager).toString();
        } catch (Exception ex) {
            // ignore
        }
        return "";
    }

    protected String getAdvertisingId() {
        // Looks in three places in turn: the static cache, then AdPreferences, then a blocking
        // Play services lookup.
        String advertisingId = cachedAdvertisingId;
        if (!TextUtils.isEmpty(advertisingId)) {
            return advertisingId;
        }

        advertisingId = AdPreferences.getInstance().getAdvertisingId();
        if (TextUtils.isEmpty(advertisingId)) {
            // Should NOT run in UI thread
            advertisingId = fetchAdvertisingId();
            // A failed fetch caches and stores nothing, so the next call tries again.
            if (!TextUtils.isEmpty(advertisingId)) {
                AdPreferences.getInstance().setAdvertisingId(advertisingId);
                cachedAdvertisingId = advertisingId;
            }
        } else {
            // A stored id is returned right away. Meanwhile a background task fetches the current
            // id and replaces the cache and the stored value only when it differs.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    String advertisingId = fetchAdvertisingId();
                    if (!TextUtils.isEmpty(advertisingId) && !advertisingId.equals(cachedAdvertisingId)) {
                        AdPreferences.getInstance().setAdvertisingId(advertisingId);
                        cachedAdvertisingId = advertisingId;
                    }
                }
            });
            // The stored value fills the static cache, so later calls return from the first check.
            cachedAdvertisingId = advertisingId;
        }
        return advertisingId;
    }

    private String fetchAdvertisingId() {
        AdvertisingIdClient.Info info = null;
        try {
            // Any exception, for example when Play services is unavailable, is printed and makes
            // this method return null.
            info = AdvertisingIdClient.getAdvertisingIdInfo(getContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (info == null) ? null : info.getId();
    }

    protected String getStoredUserId() {
        // Returns the device id held in AdPreferences as it is.
        return AdPreferences.getInstance().getDeviceId();
    }
}
