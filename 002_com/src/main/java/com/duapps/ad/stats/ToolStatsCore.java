/*
 * Sends statistic events to a server as JSON over HTTP POST, one at a time on a background thread.
 * getInstance lazily creates one shared instance from the application context. reportEvent only
 * queues work and returns. Each queued task builds a JSON object of key, value, priority and the
 * app's package name and posts it to the stats path of the server URL. A non-200 response, or any
 * JSON or I/O failure, is logged and not retried.
 */
package com.duapps.ad.stats;

import android.content.Context;

import com.duapps.ad.base.DuAdNetwork;
import com.duapps.ad.base.ToolboxLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 统计事件上报到 DU 服务器
 */
public class ToolStatsCore {
    private static final String TAG = "ToolStatsCore";
    private static ToolStatsCore instance;

    private final Context context;
    /**
     * A single worker thread, so events go out one after another in the order reportEvent was
     * called.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private ToolStatsCore(Context context) {
        this.context = context;
    }

    /**
     * Only the context of the first call is used; contexts passed later are ignored.
     */
    public static synchronized ToolStatsCore getInstance(Context context) {
        if (instance == null) {
            // The application context is kept so the long-lived singleton does not hold on to an
            // activity.
            instance = new ToolStatsCore(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Returns at once; a failed send is only logged and never reported back to the caller.
     */
    public void reportEvent(final String key, final String value, final int priority) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    JSONObject event = new JSONObject();
                    event.put("key", key);
                    event.put("value", value);
                    event.put("priority", priority);
                    event.put("pkg", context.getPackageName());
                    conn = (HttpURLConnection) new URL(DuAdNetwork.getServerUrl() + "/stats").openConnection();
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json");
                    OutputStream out = conn.getOutputStream();
                    out.write(event.toString().getBytes("UTF-8"));
                    out.close();
                    // getResponseCode waits for the server's reply; any status other than 200, for
                    // example 204, is logged as a failure.
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        ToolboxLog.logError(TAG, "report " + key + " failed: " + conn.getResponseCode());
                    }
                } catch (JSONException | java.io.IOException e) {
                    ToolboxLog.logErrorWithThrowable(TAG, "report " + key + " failed", e);
                } finally {
                    if (conn != null) {
                        // Runs on success and on failure, so the connection is closed even when
                        // writing the body throws.
                        conn.disconnect();
                    }
                }
            }
        });
    }
}
