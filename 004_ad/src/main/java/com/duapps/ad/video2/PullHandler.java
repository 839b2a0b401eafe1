/*
 * On message 9, builds a query from VideoAdSdk's extra parameters plus the package, placement ids,
 * environment and SDK version, then fetches the video config. A successful reply saves each
 * placement's JSON, the params array and the logPt value, records the sync time and notifies
 * EventReporter listeners with event 9. After each pull the next one is queued on this handler;
 * other message codes are ignored.
 */
package com.duapps.ad.video2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.duapps.ad.base.DuAdNetwork;
import com.duapps.ad.video.DuVideoAdSDK;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 从 DU 服务器拉取视频配置 (消息 9), 每 8 小时一次:
 * 每个广告位的渠道优先级和渠道配置, 请求参数, 上报级别
 */
public class PullHandler extends Handler {
    /**
     * Starts as "prod"; setEnvironment affects only pulls made after it is called.
     */
    private static String environment = "prod";

    final Context ctx;

    public PullHandler(Context ctx, Looper looper) {
        super(looper);
        this.ctx = ctx;
    }

    public static void setEnvironment(String env) {
        environment = env;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what != 9) {
            return;
        }
        // Clears any pull already queued, so repeated triggers leave only the one pending message
        // queued at the end of this call.
        removeMessages(9);
        List<NameValuePair> params = new ArrayList<>();
        if (VideoAdSdk.getParams() != null) {
            params.addAll(VideoAdSdk.getParams());
        }
        params.add(new BasicNameValuePair("pkg", ctx.getPackageName()));
        // Placement ids are joined with commas, so ids 2001 and 2002 give "2001,2002", in the
        // set's iteration order.
        params.add(new BasicNameValuePair("sids", TextUtils.join(",", VideoAdSdk.getPidSet())));
        params.add(new BasicNameValuePair("env", environment));
        params.add(new BasicNameValuePair("v", DuVideoAdSDK.getVersionName()));
        try {
            URL url = new URL(DuAdNetwork.getServerUrl() + "/video/config?" + UrlEncoder.buildQuery(params));
            HttpFetcher.fetch(url, new HttpFetcher.BaseCallback() {
                @Override
                public void onError(int code) {
                    AdLogger.debug("PullHandler", "video config pull failed: " + code);
                }

                @Override
                public void onSuccess(int code, HttpFetcher.Response result) {
                    // Marked for any reply that reaches onSuccess, whatever its code. The config
                    // and sync time are saved only for a 200 with a body, but listeners are
                    // notified in both cases.
                    VideoAdSdk.markClientSynced();
                    if (code == 200 && result.response != null) {
                        save(result.response);
                        VideoAdSdk.saveServerSyncTime(result.lastModified);
                    }
                    EventReporter.instance.notifyListeners(9, "config", null);
                }
            }, VideoAdSdk.getServerSyncTime());
        } catch (Exception e) {
            // A malformed URL or an exception from fetch is only logged, and the next pull is
            // still scheduled below.
            AdLogger.error("PullHandler", "video config pull failed", e);
        }
        // Queued right after the fetch starts, not after its reply, and also after an exception.
        sendEmptyMessageDelayed(9, 28800000L);
    }

    private static void save(JSONObject response) {
        JSONArray sids = response.optJSONArray("sids");
        for (int i = 0; sids != null && i < sids.length(); i++) {
            JSONObject item = sids.optJSONObject(i);
            // An item without "sid" is stored under sid 0.
            int sid = item.optInt("sid");
            // {sid, priority, wt} for PriorityConfig, {sid, config} for AdConfig
            PrefsStore.putString("key_vsdk_sid_" + sid, item.toString());
            VideoAdSdk.saveVideoConfig(sid, item.toString());
        }
        JSONArray params = response.optJSONArray("params");
        if (params != null) {
            PrefsStore.putString("key_vsdk_params", params.toString());
        }
        // Written only when present, so a stored value survives a reply that lacks it.
        if (response.has("logPt")) {
            VideoAdSdk.bridge.prefs.edit().putInt("key_vsdk_log_pt", response.optInt("logPt")).apply();
        }
    }
}
