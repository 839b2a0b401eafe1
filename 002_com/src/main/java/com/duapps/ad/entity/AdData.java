/*
 * One ad parsed from the DU server's JSON, with public fields filled by fromJson. isValid decides
 * whether the ad can be shown.
 */
package com.duapps.ad.entity;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * DU 服务器返回的一条广告
 */
public class AdData {
    public long id;
    public int type;
    public String pkgName;
    public String appName;
    public String title;
    public String shortDesc;
    public String iconUrl;
    public String imageUrl;
    public String callToAction;
    public String adUrl;
    public float rating;
    public String videoUrl;
    public String logId;
    public long keyMillis;

    public static AdData fromJson(JSONObject json) {
        AdData data = new AdData();
        // Missing keys do not throw: optString gives an empty string and optLong or optInt give 0.
        data.id = json.optLong("id");
        data.type = json.optInt("type");
        data.pkgName = json.optString("pkg");
        data.appName = json.optString("name");
        data.title = json.optString("title");
        data.shortDesc = json.optString("shortDesc");
        data.iconUrl = json.optString("icon");
        data.imageUrl = json.optString("image");
        data.callToAction = json.optString("cta");
        data.adUrl = json.optString("adUrl");
        data.rating = (float) json.optDouble("rating", 0);
        data.videoUrl = json.optString("video");
        data.logId = json.optString("logId");
        data.keyMillis = json.optLong("keyMillis");
        return data;
    }

    /**
     * Requires a positive id plus a non-empty title and adUrl; an ad missing any of them is
     * dropped by AdPoolEntryImpl.
     */
    public boolean isValid() {
        return id > 0 && !TextUtils.isEmpty(title) && !TextUtils.isEmpty(adUrl);
    }
}
