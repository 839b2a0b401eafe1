/*
 * Requests one native ad from a fixed HTTP endpoint and converts the JSON reply into a
 * PubnativeAd. buildParams returns the query fields, or null when the token, zone id or
 * advertising id is missing. parseResponse checks the status and tries each ad entry in order
 * through parseAd, keeping the first that yields an ad. parseAd gathers texts and media URLs from
 * a typed assets array, downloads the icon, image and content-info icon, and collects click and
 * impression beacons. It rejects any ad without an impression beacon.
 */
package com.syretor.android.ad.loader.api.pubnative;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.syretor.android.ad.Ad;
import com.syretor.android.ad.util.HashUtil;
import com.syretor.android.ad.loader.LoadParams;
import com.syretor.android.ad.loader.api.ApiAdLoader;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class PubnativeAdLoader extends ApiAdLoader<PubnativeConfigImpl> {

    private final static String API_URL = "https://api.pubnative.net/api/v3/native";

    public PubnativeAdLoader(Context context, PubnativeConfigImpl config, LoadParams loadParams) {
        super(context, API_URL, config, loadParams);
    }

    @Override
    protected HashMap<String, Object> buildParams(PubnativeConfigImpl config, LoadParams loadParams) {
        // The token and zone id are checked before any field is built; an empty one ends the load
        // with null.
        if (TextUtils.isEmpty(loadParams.sourceToken) || TextUtils.isEmpty(loadParams.zoneId)) {
            log("ad load failed: token(%s) or zone id(%s) is empty", loadParams.sourceToken, loadParams.zoneId);
            return null;
        }

        final HashMap<String, Object> params = new HashMap<>();
        params.put("apptoken", loadParams.sourceToken);
        params.put("zoneid", loadParams.zoneId);
        params.put("os", "android");
        params.put("osver", Build.VERSION.RELEASE);
        params.put("devicemodel", Build.MODEL);
        // dnt is always "1", and the request asks for a single ad (adcount) with contentinfo
        // metadata (mf), which parseAd later reads from the meta array.
        params.put("dnt", "1");
        params.put("al", "m");

        // This check runs after the first fields are put, so an empty id discards the partly
        // filled map and returns null.
        final String advertisingId = getAdvertisingId();
        if (TextUtils.isEmpty(advertisingId)) {
            log("load fail, no advertising id");
            return null;
        }
        params.put("gid", advertisingId);
        params.put("gidmd5", HashUtil.md5(advertisingId));
        params.put("gidsha1", HashUtil.sha1(advertisingId));
        params.put("srvi", "0");
        params.put("adcount", "1");
        // The country code is sent in the case Locale returns it, e.g. "US" for en_US, not
        // lower-cased.
        params.put("locale", Locale.getDefault().getCountry());
        // bundleid is the package name of the app running this loader.
        params.put("bundleid", getContext().getPackageName());
        params.put("secure", "http");
        params.put("mf", "contentinfo");

        return params;
    }

    @Override
    protected Ad parseResponse(String json, PubnativeConfigImpl config) {
        log("start parse result, json=%s", json);

        Ad result = null;
        try {
            final JSONObject jsonObject = new JSONObject(json);
            // The reply must have status "ok" (ignoring case); any other value, or a missing
            // status key that throws into the catch, returns null.
            if (!"ok".equalsIgnoreCase(jsonObject.getString("status"))) {
                log("ad parse interrupt, status error!");
                return result;
            }

            final JSONArray adJsonArrays = jsonObject.getJSONArray("ads");
            // getJSONArray throws rather than returning null when ads is missing, so that case
            // ends in the catch; the length check covers an empty array.
            if (adJsonArrays == null || adJsonArrays.length() == 0) {
                log("ad parse interrupt, ads is empty!");
                return result;
            }

            final int arraySize = adJsonArrays.length();
            // The first entry parseAd accepts is returned; an exception from any entry stops the
            // loop and leaves result null.
            for (int i = 0; i < arraySize; i++) {
                final JSONObject adJsonObject = adJsonArrays.getJSONObject(i);
                result = parseAd(adJsonObject, config);
                if (result != null) {
                    break;
                }
            }
        } catch (Exception e) {
            log("exception: %s", e.getMessage());
        }
        return result;
    }

    /**
     * Builds one ad or returns null to skip the entry. Assets are matched by type and unknown
     * types are ignored. A repeated type overwrites the earlier value, e.g. two title assets leave
     * the second title.
     */
    private PubnativeAd parseAd(JSONObject jsonObject, PubnativeConfigImpl config) throws Exception {
        final JSONArray assetsArray = jsonObject.optJSONArray("assets");
        if (assetsArray == null || assetsArray.length() == 0) {
            log("ad parse interrupt, ad assets is empty");
            return null;
        }

        final PubnativeAd ad = new PubnativeAd(this, isWeigh());

        // The icon and image URLs are held until all assets are read, because the downloads run
        // after the loop; with no icon asset, iconUrl stays null and null is passed to download.
        String iconUrl = null;
        String imageUrl = null;
        String name;

        final int assetsCount = assetsArray.length();
        for (int i = 0; i < assetsCount; i++) {
            final JSONObject assetObj = assetsArray.getJSONObject(i);
            switch (assetObj.getString("type")) {
                case "banner":
                    imageUrl = assetObj.getJSONObject("data").getString("url");
                    break;
                case "icon":
                    iconUrl = assetObj.getJSONObject("data").getString("url");
                    break;
                case "title":
                    ad.setTitle(assetObj.getJSONObject("data").getString("text"));
                    break;
                case "description":
                    ad.setDescription(assetObj.getJSONObject("data").getString("text"));
                    break;
                case "cta":
                    ad.setCallToAction(assetObj.getJSONObject("data").getString("text"));
                    break;
            }
        }
        // A failed icon download always rejects the entry when icons are needed; a failed image
        // rejects it only when isSingleAdLoad() is false.
        if (config.needLoadIcon()) {
            if (TextUtils.isEmpty(name = download(iconUrl, "icon"))) {
                log("icon download fail(title: %s), skip", ad.getTitle());
                return null;
            }
            ad.setIconPath(name);
        }
        if (config.needLoadImage()) {
            if (TextUtils.isEmpty(name = download(imageUrl, "image"))) {
                log("image download fail(title: %s), skip", ad.getTitle());
                if (!isSingleAdLoad()) {
                    return null;
                }
            } else {
                ad.setImgPath(name);
            }
        }

        // Only the first meta element is examined, and only when its type is "contentinfo"; its
        // link, text and icon keys are then required and throw if absent.
        final JSONArray metasArray = jsonObject.optJSONArray("meta");
        if (metasArray != null && metasArray.length() > 0) {
            final JSONObject metaJsonObject = metasArray.getJSONObject(0);
            if ("contentinfo".equals(metaJsonObject.getString("type"))) {
                final JSONObject dataObj = metaJsonObject.getJSONObject("data");
                ad.setAdChoicesClickUrl(dataObj.getString("link"));
                ad.setAdChoicesTxt(dataObj.getString("text"));
                ad.setAdChoicesPath(download(dataObj.getString("icon"), "choiceIcon"));
            }
        }

        // optString gives "" when the ad has no link key.
        ad.setAdClickUrl(jsonObject.optString("link"));

        JSONArray callbackArrays;
        // The beacons array itself is optional, but each beacon's type and data.url are required;
        // types other than click and impression are skipped.
        if ((callbackArrays = jsonObject.optJSONArray("beacons")) != null && callbackArrays.length() > 0) {
            final int beaconCount = callbackArrays.length();
            for (int i = 0; i < beaconCount; i++) {
                final JSONObject callbackObj = callbackArrays.getJSONObject(i);
                switch (callbackObj.getString("type")) {
                    case "click":
                        name = callbackObj.getJSONObject("data").getString("url");
                        ad.addAdClickedCallbackUrl(name);
                        break;
                    case "impression":
                        name = callbackObj.getJSONObject("data").getString("url");
                        ad.addAdShownCallbackUrl(name);
                        break;
                }
            }
        }
        // An ad with no impression beacon is rejected even if everything else parsed, so each
        // returned ad carries at least one shown-callback URL.
        if (ad.getAdShownCallbackUrls() == null || ad.getAdShownCallbackUrls().isEmpty()) {
            log("ad parse interrupt, callback url is empty!");
            return null;
        }
        return ad;
    }
}
