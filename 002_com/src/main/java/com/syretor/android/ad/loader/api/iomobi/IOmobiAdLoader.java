/*
 * Requests one native ad from an HTTP ad API and turns the JSON reply into an Ad. The constructor
 * picks the endpoint, buildParams assembles the query fields, and parseResponse walks the returned
 * ads array, passing each entry to parseAd until one yields an Ad. Both hooks return null when
 * nothing can be loaded. parseAd fills in the ad's texts, click target, downloaded media paths and
 * beacon URLs. It skips entries for installed apps and entries whose downloads fail. In debug mode
 * the titles of all returned ads are appended to the config's shared list.
 */
package com.syretor.android.ad.loader.api.iomobi;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.syretor.android.ad.Ad;
import com.syretor.android.ad.util.AdUtils;
import com.syretor.android.ad.loader.LoadParams;
import com.syretor.android.ad.loader.api.ApiAdLoader;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class IOmobiAdLoader extends ApiAdLoader<IOmobiConfigImpl> {

    private final static String TEST_URL = "https://test.iomobi.com/open/index";
    private final static String PROD_URL = "https://www.iomobi.com/open/index";

    public IOmobiAdLoader(Context context, IOmobiConfigImpl config, LoadParams loadParams) {
        // A non-empty mTestUrl on the config overrides both constants; only when it is empty does
        // isDebug choose between the test and production endpoint.
        super(context,
                TextUtils.isEmpty(config.mTestUrl)
                        ? (config.isDebug ? TEST_URL : PROD_URL)
                        : config.mTestUrl,
                config,
                loadParams);
    }


    @Override
    protected HashMap<String, String> getHeaders() {
        return super.getHeaders();
    }

    @Override
    protected HashMap<String, Object> buildParams(IOmobiConfigImpl config, LoadParams loadParams) {
        // Both identifiers go into the request, so a missing one aborts with null before the
        // advertising id is even read.
        if (TextUtils.isEmpty(loadParams.sourceToken) || TextUtils.isEmpty(loadParams.zoneId)) {
            log("ad load failed: token(%s) or zone id(%s) is empty", loadParams.sourceToken, loadParams.zoneId);
            return null;
        }

        // The advertising id is sent as gid and is mandatory; an empty one also ends the build
        // with null.
        final String advertisingId = getAdvertisingId();
        if (TextUtils.isEmpty(advertisingId)) {
            log("load fail, no advertising id");
            return null;
        }

        final HashMap<String, Object> params = new HashMap<>();
        params.put("api_ver", "1.0.1");
        params.put("pub_id", loadParams.sourceToken);
        params.put("zone_id", loadParams.zoneId);
        params.put("ad_type", config.getAdType());
        params.put("w", config.getWidth());
        params.put("h", config.getHeight());
        // Only one ad is requested, although parseResponse still handles replies that carry
        // several entries.
        params.put("ad_count", "1");
        Locale locale = Locale.getDefault();
        // Country and language are both lower-cased, e.g. a default locale of en_US gives locale
        // "us" and lan "en".
        params.put("locale", locale.getCountry().toLowerCase());
        params.put("lan", locale.getLanguage().toLowerCase(locale));
        params.put("os", "android");
        params.put("os_ver", Build.VERSION.RELEASE);
        params.put("device_model", Build.MODEL);
        params.put("device_make", Build.MANUFACTURER);
        params.put("gid", advertisingId);
        params.put("uid", getStoredUserId());
        params.put("format", "json");

        return params;
    }

    @Override
    protected Ad parseResponse(String resultJson, IOmobiConfigImpl config) {
        log("start parse result, json=%s", resultJson);

        Ad result = null;
        try {
            final JSONObject jsonObject = new JSONObject(resultJson);
            // Any status other than "success" (ignoring case) returns null without reading the
            // ads; a missing status key throws into the catch below and also gives null.
            if (!"success".equalsIgnoreCase(jsonObject.getString("status"))) {
                log("ad parse interrupt, status error!");
                return result;
            }

            final JSONArray adJsonArrays = jsonObject.getJSONArray("ads");
            final int arraySize = adJsonArrays.length();
            if (arraySize == 0) {
                log("ad parse interrupt, ads is empty!");
                return result;
            }

            // The titles of every returned ad, not just the one chosen, are appended to
            // config.mTitle. A "\r\n" entry separates this batch from earlier ones when the list
            // is already non-empty. A missing title throws here, which aborts parsing before any
            // ad is built.
            if (AdUtils.isDebugMode()) {
                if (!config.mTitle.isEmpty()) {
                    config.mTitle.add("\r\n");
                }
                for (int i = 0; i < arraySize; i++) {
                    final JSONObject adJsonObject = adJsonArrays.getJSONObject(i);
                    config.mTitle.add(adJsonObject.getString("title"));
                }
            }

            // The first entry that parseAd accepts wins and later entries are never parsed; if
            // every entry is rejected, result stays null.
            for (int i = 0; i < arraySize; i++) {
                final JSONObject adJsonObject = adJsonArrays.getJSONObject(i);
                result = parseAd(adJsonObject, config);
                if (result != null) {
                    break;
                }
            }
        } catch (Exception e) {
            // A parse error is only logged; result is still null here because the loop stops at
            // the first non-null ad.
            log("exception: %s", e.getMessage());
        }
        return result;
    }

    /**
     * Builds one ad from an entry of the ads array, or returns null to skip the entry. Required
     * keys (title, description, cta, click_url, beacons, and icon or image when they are needed)
     * are read with getString or getJSONArray. A missing one therefore throws to parseResponse and
     * ends the whole parse, rather than skipping only this entry.
     */
    private IOmobiAd parseAd(JSONObject jsonObject, IOmobiConfigImpl config) throws Exception {
        log("parse one: %s", jsonObject.toString());

        // optString gives "" when pkg_name is absent; a non-empty name from getAppName is treated
        // as an installed app and the entry is skipped.
        final String pkgName = jsonObject.optString("pkg_name");
        String name;
        if (!TextUtils.isEmpty(name = getAppName(pkgName))) {
            log("This app has installed(name: %s), skip", name);
            return null;
        }

        final IOmobiAd ad = new IOmobiAd(this, isWeigh());
        ad.setTitle(jsonObject.getString("title"));
        ad.setDescription(jsonObject.getString("description"));
        ad.setCallToAction(jsonObject.getString("cta"));
        ad.setAdClickUrl(jsonObject.getString("click_url"));
        // When the config needs an icon, a failed download rejects the entry; name is reused to
        // hold the downloaded path.
        if (config.needLoadIcon()) {
            if (TextUtils.isEmpty(name = download(jsonObject.getString("icon"), "icon"))) {
                log("icon download fail(title: %s), skip", ad.getTitle());
                return null;
            }
            ad.setIconPath(name);
        }
        // A failed image download rejects the entry unless isSingleAdLoad() is true, in which case
        // the ad is kept with no image path.
        if (config.needLoadImage()) {
            if (TextUtils.isEmpty(name = download(jsonObject.getString("image"), "image"))) {
                log("image download fail(title: %s), skip", ad.getTitle());
                if (!isSingleAdLoad()) {
                    return null;
                }
            } else {
                ad.setImgPath(name);
            }
        }

        // The ad-choices block is optional and read with opt calls, so absent fields become empty
        // strings. The icon download result is stored without being checked.
        final JSONObject adChoicesObj = jsonObject.optJSONObject("ad_choices");
        if (adChoicesObj != null) {
            ad.setAdChoicesTxt(adChoicesObj.optString("text"));
            ad.setAdChoicesClickUrl(adChoicesObj.optString("link"));
            ad.setAdChoicesPath(download(adChoicesObj.optString("icon"), "choiceIcon"));
        }

        // The beacons array is required; only "click" and "impression" entries are kept and other
        // types are ignored.
        final JSONArray beacons = jsonObject.getJSONArray("beacons");
        final int beaconCount = beacons.length();
        for (int i = 0; i < beaconCount; i++) {
            final JSONObject beaconObj = beacons.getJSONObject(i);
            switch (beaconObj.getString("type")) {
                case "click":
                    ad.addAdClickedCallbackUrl(beaconObj.getString("url"));
                    break;
                case "impression":
                    ad.addAdShownCallbackUrl(beaconObj.getString("url"));
                    break;
            }
        }
        return ad;
    }
}
