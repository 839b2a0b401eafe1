/*
 * Sends ad requests to the DU server on a small background pool and reports results through
 * AdLoadCallback. Each request builds query parameters, makes a GET request to the server URL from
 * DuAdNetwork and parses the JSON body into an AdModel. onStart runs on the caller's thread, while
 * onSuccess and onFailed run on a pool thread.
 */
package com.duapps.ad.base;

import android.content.Context;

import com.duapps.ad.entity.AdModel;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 向 DU 服务器请求广告
 */
public class AdRequestManager {
    private static final String TAG = "AdRequestManager";
    /**
     * Holds the application context, so the singleton does not keep an Activity alive.
     */
    private static AdRequestManager instance;

    private final Context context;
    /**
     * At most two requests run at once; further requests wait in the queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);

    private AdRequestManager(Context context) {
        this.context = context;
    }

    public static synchronized AdRequestManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdRequestManager(context.getApplicationContext());
        }
        return instance;
    }

    public void requestAds(final int sid, final int page, final AdLoadCallback<AdModel> callback, final int count) {
        callback.onStart();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    // The base parameters come first, then pid, page and count are appended.
                    // Example: sid 5, page 1 and count 3 add pid=5&page=1&count=3, all URL-encoded
                    // as UTF-8.
                    List<NameValuePair> params = RequestParams.buildParams(context, "native", true);
                    params.add(new BasicNameValuePair("pid", String.valueOf(sid)));
                    params.add(new BasicNameValuePair("page", String.valueOf(page)));
                    params.add(new BasicNameValuePair("count", String.valueOf(count)));
                    URL url = new URL(DuAdNetwork.getServerUrl() + "/getAds?" + URLEncodedUtils.format(params, "UTF-8"));
                    conn = (HttpURLConnection) url.openConnection();
                    int code = conn.getResponseCode();
                    // A non-200 HTTP status is passed through as a positive code, while exceptions
                    // below report -1. AdPoolEntryImpl relies on that sign to choose SERVER_ERROR
                    // or NETWORK_ERROR.
                    if (code != HttpURLConnection.HTTP_OK) {
                        callback.onFailed(code, "server returned " + code);
                        return;
                    }
                    JSONObject json = new JSONObject(read(conn.getInputStream()));
                    // The status from responseHeader becomes onSuccess's code, and defaults to 0
                    // when absent. A missing responseHeader, or a null response reaching fromJson,
                    // throws and ends in onFailed(-1).
                    int status = json.getJSONObject("responseHeader").optInt("status");
                    callback.onSuccess(status, AdModel.fromJson(json.optJSONObject("response")));
                } catch (Exception e) {
                    ToolboxLog.logErrorWithThrowable(TAG, "requestAds " + sid + " failed", e);
                    // String.valueOf turns a null exception message into "null".
                    callback.onFailed(-1, String.valueOf(e.getMessage()));
                } finally {
                    // Runs on every path, including the early return for a non-200 status.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // Stops when read returns 0 or -1. The stream is closed after the loop and the bytes are
        // decoded as UTF-8.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
