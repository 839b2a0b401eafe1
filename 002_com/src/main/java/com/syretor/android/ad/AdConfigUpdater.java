/*
 * Downloads the ad configuration from a configured URL and replaces the locally stored positions
 * with the entries that apply to this device. configure sets the URL and minimum interval that
 * every call shares. checkForUpdate throttles through the last-check time in AdPreferences, then
 * fetches on a background thread and hands the response to parseAdList. Parsing walks positions,
 * then sources, then each source's targeting rules through findMatchingAd, evaluateTarget and
 * matchToken, keeping only rules that accept the app's version code and the default locale's
 * country. AdPreferences.init must run before checkForUpdate, because getInstance returns null
 * until then.
 */
package com.syretor.android.ad;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.syretor.android.ad.config.AdPreferences;
import com.syretor.android.ad.http.HttpClient;
import com.syretor.android.ad.util.AdUtils;
import com.syretor.android.ad.storage.AdConfigDatabase;
import com.syretor.android.ad.storage.AdPosition;
import com.syretor.android.ad.storage.AdSource;

import java.util.ArrayList;
import java.util.Locale;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 更新AD配置，定时从服务器上下载更新
 */

class AdConfigUpdater {

    /**
     * Set only by configure; while it is null or empty, checkForUpdate returns without doing
     * anything.
     */
    private static String updateUrl;
    private static long minIntervalMillis;

    public static void configure(String url, long minInterval) {
        updateUrl = url;
        minIntervalMillis = minInterval;
    }

    /**
     * 按时间间隔从远程更新AD配置
     * @param context
     */
    static void checkForUpdate(final Context context) {

        if (TextUtils.isEmpty(updateUrl)) {
            AdUtils.log("UpdateCheck: update url is empty, skip!");
            return;
        }

        // The class lock makes the read, compare and write of the last check time atomic, so two
        // racing callers cannot both start a download.
        synchronized (AdConfigUpdater.class) {
            AdPreferences prefs = AdPreferences.getInstance();
            long lastUpdateTime = prefs.getLastCheckTime();
            long curTime = System.currentTimeMillis();
            // Before any check the stored time reads as -1, so the first call always proceeds. If
            // the clock moved backwards, curTime is below the stored time and the throttle is
            // bypassed as well. With a one-hour interval, a check at 10:00 blocks further checks
            // until 11:00.
            if (curTime >= lastUpdateTime && (curTime - lastUpdateTime) < minIntervalMillis) {
                AdUtils.log("UpdateCheck: skip by early time");
                return;
            }
            // Recorded before the download starts, so a failed or unparsable fetch still waits out
            // the full interval before the next attempt.
            prefs.setLastCheckTime(curTime);
        }

        new Thread() {
            @Override
            public void run() {
                try {
                    AdUtils.log("UpdateCheck: start update check...");
                    String response = HttpClient.fetch(updateUrl, null);
                    AdUtils.log("UpdateCheck: result: %s", response);

                    // Any exception from fetching or parsing lands in the catch below and leaves
                    // the stored configuration untouched.
                    ArrayList<AdPosition> adList = parseAdList(context, response);
                    // A response that parses but yields no usable position wipes the local config
                    // rather than keeping stale entries.
                    if (adList.isEmpty()) {
                        AdConfigDatabase.getInstance(context).clearAll();
                        AdUtils.log("UpdateCheck: result list is empty, clear local config");
                    } else {
                        AdConfigDatabase.getInstance(context).savePositions(adList);
                        AdUtils.log("UpdateCheck: update success");
                    }
                } catch (Exception e) {
                    AdUtils.log("UpdateCheck exception: %s", e.getMessage());
                }
            }
        }.start();
    }

    /**
     * Builds one AdPosition per element of "ad_list" and keeps it only when at least one of its
     * sources survives parseAdSources; the result may be empty. A missing required key such as
     * "ad_position" or "show_distance" throws and aborts the whole list, not just that entry.
     */
    static ArrayList<AdPosition> parseAdList(Context context, String rsp) throws Exception {
        ArrayList<AdPosition> result = new ArrayList<>();
        // Targeting compares plain strings, so the version code is matched as text; for example,
        // 42 becomes "42".
        String appVersion = Integer.toString(AdUtils.getVersionCode(context));
        String country = Locale.getDefault().getCountry().toLowerCase(Locale.getDefault());

        JSONArray adList = new JSONObject(rsp).getJSONArray("ad_list");
        int adCount = adList.length();
        for (int i = 0; i < adCount; i++) {
            JSONObject target = adList.getJSONObject(i);
            AdPosition position = new AdPosition();
            position.setAdPosition(target.getString("ad_position"));
            JSONObject attrsObj = target.getJSONObject("ad_position_attribute");
            position.setShowDistance(attrsObj.getLong("show_distance"));
            position.setShowTimes(attrsObj.optString("show_times"));
            JSONArray sourcesObj = target.getJSONObject("ad_content").optJSONArray("ad_source");
            ArrayList<AdSource> sources = parseAdSources(position.getAdPosition(), sourcesObj, appVersion, country);
            if (sources != null && !sources.isEmpty()) {
                position.setSources(sources);
                result.add(position);
            }
        }
        return result;
    }

    /**
     * Returns null rather than an empty list when no source qualifies, and parseAdList then drops
     * the position.
     */
    private static ArrayList<AdSource> parseAdSources(String adPosition, JSONArray adSources, String appVersion, String country) throws Exception {
        if (adSources == null || adSources.length() == 0) {
            AdUtils.log("UpdateCheck:adSource(%s): ad source is empty", adPosition);
            return null;
        }

        ArrayList<AdSource> parsedSources = new ArrayList<>();
        int adSourceCount = adSources.length();
        for (int j = 0; j < adSourceCount; j++) {
            JSONObject target = adSources.getJSONObject(j);
            AdSource adSource = new AdSource();
            adSource.setAdPosition(adPosition);
            adSource.setSourceId(target.getString("ad_source_id"));

            // Picks the ad id entry whose version and country rules are in effect; without one, no
            // zone id is set here.
            JSONObject ads = findMatchingAd(target.optJSONArray("ad_id"), appVersion, country);
            if (ads != null) {
                adSource.setSourceToken(ads.optString("ad_source_token"));
                adSource.setZoneId(ads.getString("ad_zone_id"));
            }

            // This is the only path that adds a source, so a source without a zone id is never
            // kept.
            if (!TextUtils.isEmpty(adSource.getZoneId())) {
                JSONObject quota = findMatchingAd(target.optJSONArray("ad_quota"), appVersion, country);
                if (quota != null) {
                    // Negative quota and weight values are clamped to zero.
                    adSource.setQuota(Math.max(quota.getInt("value"), 0));
                }

                JSONObject weight = findMatchingAd(target.optJSONArray("ad_weight"), appVersion, country);
                if (weight != null) {
                    adSource.setWeight(Math.max(weight.getInt("value"), 0));
                }

                // A source needs a positive quota or a positive weight to be kept.
                if (adSource.getQuota() > 0 || adSource.getWeight() > 0) {    // 有效的AdSource
                    parsedSources.add(adSource);
                }
            }
        }

        if (parsedSources.isEmpty()) {
            AdUtils.log("UpdateCheck:adSource(%s): ad source is empty", adPosition);
            return null;
        } else {
            AdUtils.log("UpdateCheck:adSource(%s): adSourceCount=%d", adPosition, parsedSources.size());
            return parsedSources;
        }
    }

    /**
     * Scans every entry and keeps only those whose version and country rules are both in effect.
     * An entry with a non-empty rule in either dimension is preferred over one where both are
     * unrestricted, and within each group the last match in the array wins. Returns null for a
     * missing or empty array, or when no entry is in effect.
     */
    private static JSONObject findMatchingAd(JSONArray valueSource, String appVersion, String country) throws Exception {

        if (valueSource == null || valueSource.length() == 0) {
            return null;
        }

        /*
         * pattern <code>int[0]</code>: 1=未设置内容(不限), 2=按内容限定
         * <code>int[1]</code>: 是否生效, 1=生效, 2=无效
         */
        int[] versionPattern, countryPattern;
        JSONObject adTarget = null, adDefault = null;
        boolean matchDefault = false;
        int count = valueSource.length();
        for (int i = 0; i < count; i++) {
            JSONObject ads = valueSource.getJSONObject(i);

            JSONObject versionObj = ads.getJSONObject("target_version");
            versionPattern = evaluateTarget(versionObj, appVersion);
            JSONObject countryObj = ads.getJSONObject("target_country");
            countryPattern = evaluateTarget(countryObj, country);

            if (versionPattern[1] == 1 && countryPattern[1] == 1) {
                if (versionPattern[0] == 1 && countryPattern[0] == 1) {
                    adTarget = ads;
                } else {
                    matchDefault = true;
                    adDefault = ads;
                }
            }
        }
        return matchDefault ? adDefault : adTarget;
    }

    /**
     * Returns {1, x} for an empty "content" and {2, x} otherwise, where x is 1 when the rule is in
     * effect and 2 when it is not. With state 1, a non-empty content acts as an allow list and an
     * empty one disables the entry. Any other state makes it a deny list, and an empty one always
     * applies. Example: content "us, ca" with state 1 gives {2,1} for country "us" and {2,2} for
     * "de".
     */
    private static int[] evaluateTarget(JSONObject targetJson, String value) throws Exception {
        String content = targetJson.getString("content");
        int pattern = matchToken(content, value);
        int type = targetJson.getInt("state");
        int[] state = new int[2];

        if (pattern == 0) {
            state[0] = 1;
            state[1] = type == 1 ? 2 : 1;
        } else {
            state[0] = 2;
            if (type == 1) {
                state[1] = pattern == 1 ? 1 : 2;
            } else {
                state[1] = pattern == 1 ? 2 : 1;
            }
        }
        return state;
    }

    /**
     * Returns 0 for an empty pattern, 1 when the value equals one of its comma-separated tokens
     * after trimming and lowercasing, and -1 otherwise; for example, "US , ca" matches "us".
     */
    private static int matchToken(String valuePattern, @NonNull String value) {
        if (TextUtils.isEmpty(valuePattern)) {
            return 0;
        }

        value = value.trim().toLowerCase(Locale.getDefault());
        StringTokenizer tokenizer = new StringTokenizer(valuePattern.toLowerCase(Locale.getDefault()), ",");
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            token = token.trim();
            if (value.equals(token)) {
                return 1;
            }
        }
        return -1;
    }
}
