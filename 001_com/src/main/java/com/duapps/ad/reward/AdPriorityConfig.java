/*
 * Builds the configuration for one slot: an ordered list of ad source names plus a wait time for
 * each. It is parsed from a JSON string, or, when the string is empty or unparsable, a one-entry
 * default is used. create is the public entry point and fromJson does the parsing.
 */
package com.duapps.ad.reward;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ad slot priority setup for each slot.
 */
public final class AdPriorityConfig implements Serializable {

    /**
     * sid
     */
    public int slotId;

    public List<String> priorityList = new ArrayList<String>();

    /**
     * waiting time for each entry of the priority list
     */
    public Map<String, Long> waitTimes = new HashMap<String, Long>();

    private static AdPriorityConfig fromJson(JSONObject json, int slotId) {
        AdPriorityConfig priorityConfig = new AdPriorityConfig();
        // The "sid" in the JSON wins; the slotId argument is used only when that key is absent or
        // not numeric.
        priorityConfig.slotId = json.optInt("sid", slotId);
        JSONArray jsonArray = json.optJSONArray("priority");
        if (jsonArray != null && jsonArray.length() > 0) {
            for (int i = 0, len = jsonArray.length(); i < len; i++) {
                priorityConfig.priorityList.add(jsonArray.optString(i));
            }
        }
        JSONObject wtJson = json.optJSONObject("wt");
        // Wait times are filled only for names in the priority list and default to 2000 ms. For
        // example, priority ["admob","facebook"] with wt {"admob":5000} gives admob 5000 and
        // facebook 2000. Extra wt keys are ignored, and a name listed twice keeps a single map
        // entry.
        for (String p : priorityConfig.priorityList) {
            priorityConfig.waitTimes.put(p, wtJson != null ? wtJson.optLong(p, 2000L) : 2000L);
        }
        return priorityConfig;
    }

    public static AdPriorityConfig create(int slotId, String jsonStr) {
        // parse json format such as:{"sid":123, "priority":["admob"],"wt":{"admob":5000,"facebook":5000}}
        try {
            if (!TextUtils.isEmpty(jsonStr)) {
                JSONObject json = new JSONObject(jsonStr);
                return fromJson(json, slotId);
            }
        } catch (JSONException e) {
        }
        // Reached on an empty string or a JSONException; the fallback lists only "download" and
        // leaves waitTimes empty.
        AdPriorityConfig priorityConfig = new AdPriorityConfig();
        priorityConfig.slotId = slotId;
        priorityConfig.priorityList = new ArrayList<String>(2);
        priorityConfig.priorityList.add("download");
        return priorityConfig;
    }

}
