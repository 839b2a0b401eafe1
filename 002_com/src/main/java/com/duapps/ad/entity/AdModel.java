/*
 * Result of one ad request: the slot pid and the list of ads parsed from the response.
 */
package com.duapps.ad.entity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 一次广告请求的结果
 */
public class AdModel {
    public int pid;
    public List<AdData> ads = new ArrayList<>();

    public static AdModel fromJson(JSONObject response) {
        AdModel model = new AdModel();
        model.pid = response.optInt("pid");
        JSONArray array = response.optJSONArray("ads");
        // A missing "ads" array gives an empty list, and elements that are not JSON objects are
        // skipped.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject ad = array.optJSONObject(i);
            if (ad != null) {
                model.ads.add(AdData.fromJson(ad));
            }
        }
        return model;
    }
}
