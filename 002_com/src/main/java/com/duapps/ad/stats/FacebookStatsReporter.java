/*
 * Sends impression and click events for Audience Network ads to ToolStatsCore, with the slot pid
 * as a JSON payload such as {"pid":5}. Clicks are sent at a higher priority than impressions.
 */
package com.duapps.ad.stats;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Audience Network 原生广告的统计事件
 */
public class FacebookStatsReporter {
    private static final int PRIORITY_NORMAL = 0;
    private static final int PRIORITY_HIGH = 1;

    public static void reportImpression(Context context, int pid) {
        report(context, "fb_show", pid, PRIORITY_NORMAL);
    }

    public static void reportClick(Context context, int pid) {
        report(context, "fb_click", pid, PRIORITY_HIGH);
    }

    private static void report(Context context, String key, int pid, int priority) {
        try {
            // If building the JSON throws, nothing is reported.
            ToolStatsCore.getInstance(context).reportEvent(key, new JSONObject().put("pid", pid).toString(), priority);
        } catch (JSONException e) {
        }
    }
}
