/*
 * Sends show, click, install and close events for DU ads to ToolStatsCore. Ad events carry
 * {"id":...,"pkg":...}; close carries only the pid. Clicks and installs are sent at high priority,
 * shows and closes at normal priority.
 */
package com.duapps.ad.stats;

import android.content.Context;

import com.duapps.ad.entity.AdData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DU 原生广告的统计事件
 */
public class StatsReporter {
    private static final int PRIORITY_NORMAL = 0;
    private static final int PRIORITY_HIGH = 1;

    public static void reportShow(Context context, AdData ad) {
        report(context, "show", ad, PRIORITY_NORMAL);
    }

    public static void reportClick(Context context, AdData ad) {
        report(context, "click", ad, PRIORITY_HIGH);
    }

    /**
     * Called by PackageChangeHandler when an installed package matches a stored ad. The AdData
     * there carries only id and pkgName, which are exactly the fields reported.
     */
    public static void reportInstall(Context context, AdData ad) {
        report(context, "install", ad, PRIORITY_HIGH);
    }

    public static void reportClose(Context context, int pid) {
        try {
            ToolStatsCore.getInstance(context).reportEvent("close", new JSONObject().put("pid", pid).toString(), PRIORITY_NORMAL);
        } catch (JSONException e) {
        }
    }

    private static void report(Context context, String key, AdData ad, int priority) {
        try {
            // Only the id and package name are sent; other ad fields are left out of the event.
            JSONObject value = new JSONObject().put("id", ad.id).put("pkg", ad.pkgName);
            ToolStatsCore.getInstance(context).reportEvent(key, value.toString(), priority);
        } catch (JSONException e) {
        }
    }
}
