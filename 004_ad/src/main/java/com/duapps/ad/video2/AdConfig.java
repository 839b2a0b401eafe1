/*
 * Reads the video configuration string for a sid from VideoAdSdk and turns it into JSON settings
 * per channel. isForced and requiresConnectEvi then answer questions about one channel from those
 * settings. load expects a payload shaped like {"sid": n, "config": "<JSON object keyed by
 * channel>"}. When the data is empty or cannot be parsed, load returns a default instance built
 * from the requested sid, and that instance answers true to every query.
 */
package com.duapps.ad.video2;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class AdConfig {

    /**
     * Channel names, in the order the config object's keys were iterated.
     */
    private List<String> channelOrder = new LinkedList<String>();
    /**
     * Settings for each channel name. A value is null when that key's value is not a JSON object,
     * because optJSONObject returns null in that case.
     */
    private Map<String, JSONObject> channelConfigs = new HashMap<String, JSONObject>();
    private int sid;
    public boolean isDefault = false;

    private AdConfig(int sid, JSONObject config) {
        this.sid = sid;
        Iterator<String> it = config.keys();
        while (it.hasNext()) {
            String name = it.next();
            channelOrder.add(name);
            channelConfigs.put(name, config.optJSONObject(name));
        }
    }

    AdConfig(int sid) {
        this.sid = sid;
        isDefault = true;
    }

    public static AdConfig load(int sid) {
        try {
            String data = VideoAdSdk.getVideoConfig(sid);
            if (!TextUtils.isEmpty(data)) {
                JSONObject json = new JSONObject(data);
                // The stored sid comes from the payload, not from the argument, and is 0 when the
                // key is absent.
                int actualSid = json.optInt("sid");
                // The config value is itself a JSON string. When it is missing, the empty string
                // fails to parse and control falls through to the default instance.
                JSONObject config = new JSONObject(json.optString("config"));

                return new AdConfig(actualSid, config);
            }
        } catch (Exception e) {
            e.getMessage();
            VideoAdSdk.isDebugEnabled();
        }

        return new AdConfig(sid);
    }

    public final boolean isForced(String channel) {
        if (isDefault) {
            return true;
        }
        try {
            JSONObject json = channelConfigs.get(channel);
            if (json == null) {
                return false;
            }
            // For example, {"force":2} gives true, while "force":0 or a missing key gives false.
            int forced = json.optInt("force", 0);
            return forced > 0;
        } catch (Exception e) {
            return false;
        }
    }

    public final boolean requiresConnectEvi(String channel) {
        if (isDefault) {
            return true;
        }
        try {
            JSONObject json = channelConfigs.get(channel);
            if (json == null) {
                return true;
            }

            String requires;
            requires = json.optString("connectEvi", "all");

            // A missing connectEvi key defaults to "all" and yields false. Any other value yields
            // true, and so does a channel with no settings entry.
            return !"all".equals(requires);
        } catch (Exception e) {
            return true;
        }
    }
}
