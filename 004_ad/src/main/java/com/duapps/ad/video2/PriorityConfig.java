/*
 * Parses a slot's channel order from JSON: "sid", an ordered "priority" array of channel names,
 * and a "wt" object of per-channel wait times. parseOrDefault falls back to a single "download"
 * channel when the text is empty or not valid JSON.
 */
package com.duapps.ad.video2;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PriorityConfig implements Serializable {
    public int slotId;
    public List<String> priority = new ArrayList<>();
    public Map<String, Long> waitTimes = new HashMap<>();

    private static PriorityConfig parse(JSONObject json) {
        PriorityConfig c = new PriorityConfig();
        // Taken from the JSON, not from the sid given to parseOrDefault; 0 if the field is absent.
        c.slotId = json.optInt("sid");
        JSONArray priority = json.optJSONArray("priority");
        if (priority != null && priority.length() > 0) {
            int len = priority.length();
            for (int i = 0; i < len; i++) {
                c.priority.add(priority.optString(i));
            }
        }
        JSONObject wt = json.optJSONObject("wt");
        for (String channel : c.priority) {
            // Each listed channel gets a wait time, with 2000 when missing. For example, priority
            // ["unity","download"] with wt {"unity":5000} gives 5000 and 2000. The fallback config
            // has no wait times.
            c.waitTimes.put(channel, wt != null ? wt.optLong(channel, 2000L) : 2000L);
        }
        return c;
    }

    public static PriorityConfig parseOrDefault(int sid, String jsonStr) {
        PriorityConfig c = null;
        try {
            if (!TextUtils.isEmpty(jsonStr)) {
                c = parse(new JSONObject(jsonStr));
            }
        } catch (JSONException e) {
        }
        if (null == c) {
            c = new PriorityConfig();
            c.slotId = sid;
            c.priority = new ArrayList<>(2);
            c.priority.add("download");
        }
        return c;
    }
}
