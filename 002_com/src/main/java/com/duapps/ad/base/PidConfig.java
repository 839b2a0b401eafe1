/*
 * Keeps the ad slots from the init JSON, keyed by pid. Both the "native" and "video" arrays feed
 * one map, which answers slot lookups and Audience Network placement ids.
 */
package com.duapps.ad.base;

import android.content.Context;
import android.util.SparseArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * init json 中配置的广告位
 */
public class PidConfig {
    private static PidConfig instance;

    private final SparseArray<JSONObject> pids = new SparseArray<>();

    private PidConfig() {
    }

    /**
     * The context is not used; one shared instance serves every caller.
     */
    public static synchronized PidConfig getInstance(Context context) {
        if (instance == null) {
            instance = new PidConfig();
        }
        return instance;
    }

    /**
     * Called by DuAdNetwork.init. Entries are added or overwritten and never cleared, and a video
     * slot with the same pid as a native slot replaces it because "video" is read second.
     */
    synchronized void parse(String json) {
        try {
            JSONObject root = new JSONObject(json);
            for (String key : new String[] {"native", "video"}) {
                JSONArray slots = root.optJSONArray(key);
                for (int i = 0; slots != null && i < slots.length(); i++) {
                    JSONObject slot = slots.getJSONObject(i);
                    pids.put(slot.getInt("pid"), slot);
                }
            }
        } catch (JSONException e) {
            ToolboxLog.logErrorWithThrowable("PidConfig", "bad init json", e);
        }
    }

    public synchronized boolean hasPid(int pid) {
        return pids.indexOfKey(pid) >= 0;
    }

    /** 广告位配置的 Audience Network placement id, 没有时返回 null */
    public synchronized String getFbId(int pid) {
        JSONObject slot = pids.get(pid);
        // Example: after {"native":[{"pid":5,"fbid":"x"}]}, getFbId(5) returns "x", and getFbId(6)
        // returns null.
        return slot == null ? null : slot.optString("fbid", null);
    }
}
