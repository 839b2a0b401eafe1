/*
 * Fetches one native ad from the Smaato HTTP endpoint. buildParams turns the load parameters and
 * config into a request parameter map, and parseResponse turns the JSON reply into a SmaatoAd;
 * either step returns null to abandon the load. Parsing fills the ad's text, click URL and
 * impression beacon URLs from the response. It then downloads the icon and main image when the
 * config asks for them, keeping the first candidate URL that downloads. A missing image is
 * tolerated only for a single-ad load, while a missing required icon always drops the ad.
 */
package com.syretor.android.ad.loader.api.smaato;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.syretor.android.ad.Ad;
import com.syretor.android.ad.loader.LoadParams;
import com.syretor.android.ad.loader.api.ApiAdLoader;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SmaatoAdLoader extends ApiAdLoader<SmaatoConfigImpl> {

    private static final String REQUEST_URL = "https://soma.smaato.net/oapi/reqAd.jsp";

    private static final boolean DEBUG = false;

    public SmaatoAdLoader(Context context, SmaatoConfigImpl config, LoadParams params) {
        super(context, REQUEST_URL, config, params);
    }

    @Override
    protected HashMap<String, Object> buildParams(SmaatoConfigImpl config, LoadParams params) {
        // Both the publisher token and the ad space id go into the request, so if either is empty
        // the load ends before any request map is built.
        if (TextUtils.isEmpty(params.sourceToken) || TextUtils.isEmpty(params.zoneId)) {
            log("ad load failed: token(%s) or zone id(%s) is empty", params.sourceToken, params.zoneId);
            return null;
        }

        HashMap<String, Object> requestParams = new HashMap<>();
        requestParams.put("apiver", "502");
        requestParams.put("bundle", getContext().getPackageName());
        requestParams.put("devicemodel", Build.MODEL);
        requestParams.put("devicemake", Build.MANUFACTURER);
        requestParams.put("androidid", getStoredUserId());
        requestParams.put("googlednt", "true");
        requestParams.put("formatstrict", "true");
        requestParams.put("coppa", "0");
        requestParams.put("pub", params.sourceToken);
        requestParams.put("adspace", params.zoneId);
        // The advertising id is required: without it the partly filled map is discarded and null
        // is returned, so the puts above have no effect in that case.
        String advertisingId = getAdvertisingId();
        if (TextUtils.isEmpty(advertisingId)) {
            log("load fail, no advertising id");
            return null;
        }
        requestParams.put("googleadid", advertisingId);
        requestParams.put("nver", "1");
        requestParams.put("nsupport", "title,txt,icon,image,ctatext");
        // Width and height come from the config, so the requested native size is set per source
        // config rather than per load.
        requestParams.put("width", config.getWidth());
        requestParams.put("height", config.getHeight());
        requestParams.put("format", "native");
        requestParams.put("response", "json");
        return requestParams;
    }

    /**
     * Any JSON error, such as a missing status, beacons array, SNAST object or string field, is
     * caught at the end and turns into a null result.
     */
    @Override
    protected Ad parseResponse(String json, SmaatoConfigImpl config) {
        log("start parse result, json: %s", json);
        try {
            JSONObject jsonObject = new JSONObject(json);
            String status = jsonObject.getString("status");
            // Status is compared ignoring case, so "success" or "Success" also pass; any other
            // value rejects the response.
            if (!"SUCCESS".equalsIgnoreCase(status)) {
                log("ad parse interrupt, status error!");
                return null;
            }

            SmaatoAd adItem = new SmaatoAd(this, isWeigh());
            // Each beacon string becomes an impression callback URL on the ad, in array order.
            JSONArray beaconArray = jsonObject.getJSONArray("beacons");
            if (beaconArray != null) {
                int length = beaconArray.length();
                for (int i = 0; i < length; i++) {
                    adItem.addAdShownCallbackUrl(beaconArray.getString(i));
                }
            }
            // An ad with no beacon URL is rejected even when the rest of the response is complete.
            if (adItem.getAdShownCallbackUrls() == null || adItem.getAdShownCallbackUrls().isEmpty()) {
                log("ad parse interrupt, callback url is empty");
                return null;
            }

            JSONObject adInfoObject = jsonObject.getJSONObject("SNAST");
            adItem.setTitle(adInfoObject.getString("adtitle"));
            adItem.setDescription(adInfoObject.getString("adtext"));
            adItem.setCallToAction(adInfoObject.getString("ctatext"));
            adItem.setAdClickUrl(adInfoObject.getString("clickurl"));

            // Candidate icons are tried in array order, and the loop stops at the first URL whose
            // download yields a non-empty path. For example, with two entries where the first
            // download gives an empty path, the second entry's path is kept. An empty array leaves
            // path null and drops the ad.
            if (config.needLoadIcon()) {
                JSONArray iconInfoArray = adInfoObject.getJSONArray("iconimage");
                String path = null;
                int length = iconInfoArray.length();
                for (int i = 0; i < length; i++) {
                    String url = iconInfoArray.getJSONObject(i).getString("url");
                    path = download(url, "icon");
                    if (!TextUtils.isEmpty(path)) {
                        break;
                    }
                }
                if (TextUtils.isEmpty(path)) {
                    log("icon download fail(title: %s), skip",  adItem.getTitle());
                    return null;
                }
                adItem.setIconPath(path);
            }

            if (config.needLoadImage()) {
                JSONArray imageInfoArray = adInfoObject.getJSONArray("mainimage");
                String path = null;
                int length = imageInfoArray.length();
                for (int i = 0; i < length; i++) {
                    String url = imageInfoArray.getJSONObject(i).getString("url");
                    path = download(url, "icon");
                    if (!TextUtils.isEmpty(path)) {
                        break;
                    }
                }
                if (TextUtils.isEmpty(path)) {
                    log("image download fail(title: %s), skip",  adItem.getTitle());
                    // A single-ad load keeps the ad without an image path; any other load drops
                    // it.
                    if (isSingleAdLoad()) {
                        return adItem;
                    }
                    return null;
                }
                adItem.setImgPath(path);
            }
            return adItem;
        } catch (Exception e) {
            log("exception: %s", e.getMessage());
        }
        return null;
    }

}
