/*
 * Static entry point that must be initialized before any ad is loaded. init stores the config and
 * seeds the local ad-position database from an assets JSON string. It then wires the network
 * layer, preferences, image cache and config updater, and initializes the DuAdNetwork SDK when the
 * database lists "duapps" zone ids. loadAd and its native and banner wrappers check their
 * arguments, drop duapps configs if that SDK was not initialized, and initialize each remaining
 * AdConfig with the position and display needs. They then trigger an update check and hand
 * everything to a MagicAdLoader that starts at once. The config field and the baiduAdReady flag
 * are process-wide state written by init and read by loadAd.
 */
package com.syretor.android.ad;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.duapps.ad.base.DuAdNetwork;
import com.syretor.android.ad.config.AdPreferences;
import com.syretor.android.ad.loader.api.iomobi.IOmobiConfigImpl;
import com.syretor.android.ad.loader.MagicAdLoader;
import com.syretor.android.ad.loader.GlobalAdTracker;
import com.syretor.android.ad.http.HttpClient;
import com.syretor.android.ad.storage.AdConfigDatabase;
import com.syretor.android.ad.storage.AdPosition;
import com.syretor.android.ad.util.AdUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyretorAdLoader {

    /**
     * Set by init. loadAd treats null as "not initialized": it returns null, or throws in debug
     * mode.
     */
    private static AdLoaderConfig config;

    private SyretorAdLoader() {
    }

    /**
     * Ad type strings passed to AdConfig.initialize by the native and banner wrappers.
     */
    public static final String nativeType = "native";
    public static final String bannerType = "banner";

    /**
     * Becomes true only after init finds duapps zone ids and calls DuAdNetwork.init; while it is
     * false, loadAd strips duapps configs. No code here sets it back to false.
     */
    private static boolean baiduAdReady = false;

    public static String getVersion() {
        return "2.1.0";
    }

    public static void init(@NonNull Context context,
                            @NonNull AdLoaderConfig config,
                            @Nullable String assetsAdConfig,
                            boolean ignoreOldConfigData) {
        // Same as the five-argument init, with no NetAPIInterface handed to HttpClient.
        init(context, config, assetsAdConfig, ignoreOldConfigData, null);
    }

    public static void init(@NonNull Context context,
                            @NonNull AdLoaderConfig config,
                            @Nullable String assetsAdConfig,
                            boolean ignoreOldConfigData,
                            @Nullable NetAPIInterface netAPI) {

        SyretorAdLoader.config = config;

        AdUtils.setDebug(config.debug);
        AdUtils.reset();

        AdUtils.reset();
        AdUtils.log("on init", new Object[0]);

        // The database is seeded before the duapps zone-id query below, because that query reads
        // the positions stored here.
        updateLocalConfig(context, assetsAdConfig, ignoreOldConfigData);
        HttpClient.setNetAPI(netAPI);
        AdPreferences.init(context);
        ImageCacheManager.clearCache(context);
        AdConfigUpdater.configure(config.adConfigUpdateUrl, config.updateCheckIntervalTime);
        // First update check, made right after the updater is configured; loadAd runs another
        // check on each load.
        AdConfigUpdater.checkForUpdate(context);

        // 初始化百度广告
        List<String> ids = AdConfigDatabase.getInstance(context).getZoneIds("duapps");
        // When no stored position lists a duapps source, the SDK stays uninitialized and
        // baiduAdReady keeps its value.
        if (ids != null && !ids.isEmpty()) {
            String pidsJson = buildPidsJson(ids);
            AdUtils.log("duapps init: pidsJson=%s", new Object[]{pidsJson});
            // buildPidsJson returns null on a JSON error, and TextUtils.isEmpty counts null as
            // empty, so the SDK is then skipped.
            if (!TextUtils.isEmpty(pidsJson)) {
                DuAdNetwork.init(context, pidsJson);
                if (!TextUtils.isEmpty(config.channel)) {
                    DuAdNetwork.setChannel(config.channel);
                }
                baiduAdReady = true;
            }
        }
    }

    /**
     * Wraps each zone id as an object with a "pid" key and collects them in an array under
     * "native". For ids a and b this yields {"native":[{"pid":"a"},{"pid":"b"}]}. Returns null if
     * building the JSON throws.
     */
    private static String buildPidsJson(List<String> ids) {
        try {
            JSONArray pidsArray = new JSONArray();

            for (String zoneId : ids) {
                JSONObject pidObject = new JSONObject();
                pidObject.put("pid", zoneId);
                pidsArray.put(pidObject);
            }

            JSONObject pidsJsonObject = new JSONObject();
            pidsJsonObject.put("native", pidsArray);

            return pidsJsonObject.toString();
        } catch (Exception e) {
            AdUtils.log("getPidsJson exception: %s", new Object[]{e.getMessage()});
            return null;
        }
    }

    public static AdLoaderConfig getAdLoaderConfig() {
        return config;
    }

    /**
     * Rewrites the position database from the assets JSON only when ignoreOldConfigData is set or
     * no positions are stored yet. An empty parse result clears stored positions, which can only
     * happen with ignoreOldConfigData, and otherwise leaves the empty database as it is. Parse or
     * save errors are logged and not rethrown, so init continues.
     */
    private static void updateLocalConfig(Context context,
                                          String assetsAdConfig,
                                          boolean ignoreOldConfigData) {

        AdConfigDatabase adConfigDatabase = AdConfigDatabase.getInstance(context);

        boolean hasLocalConfig = adConfigDatabase.hasPositions();
        if (ignoreOldConfigData || !hasLocalConfig) {
            try {
                ArrayList<AdPosition> positions = AdConfigUpdater.parseAdList(context, assetsAdConfig);
                if (positions.isEmpty()) {
                    if (hasLocalConfig) {
                        adConfigDatabase.clearAll();
                        AdUtils.log("clear local config success", new Object[0]);
                    } else {
                        AdUtils.log("not set local config", new Object[0]);
                    }
                } else {
                    adConfigDatabase.savePositions(positions);
                    AdUtils.log("default config set success", new Object[0]);
                }
            } catch (Exception e) {
                AdUtils.log("default config set exception: %s", new Object[]{e.getMessage()});
            }
        } else {
            AdUtils.log("skip update local config, it already exist!", new Object[0]);
        }
    }

    /**
     * The tracker is held by the GlobalAdTracker singleton, not by this class.
     */
    public static void setAdTracker(AdTracker tracker) {
        GlobalAdTracker.getInstance().setTracker(tracker);
    }

    public static AdLoader loadNativeAd(@NonNull Context context,
                                        @NonNull String position,
                                        final int adCount,
                                        @NonNull List<AdConfig> supportAdConfigs,
                                        boolean singleAdLoad,
                                        @NonNull final OnAdListener listener) {
        // Native ads ask for both an icon and a picture.
        return loadAd(context, position, adCount, supportAdConfigs, nativeType, true, true, singleAdLoad, listener);
    }

    public static AdLoader loadBannerAd(@NonNull Context context,
                                        @NonNull String position,
                                        final int adCount,
                                        @NonNull List<AdConfig> supportAdConfigs,
                                        boolean singleAdLoad,
                                        @NonNull final OnAdListener listener) {
        // Banner ads ask for an icon but no picture.
        return loadAd(context, position, adCount, supportAdConfigs, bannerType, true, false, singleAdLoad, listener);
    }

    /**
     * Returns null, or throws in debug mode, when init was not called, adCount is zero or
     * negative, or supportAdConfigs is empty. supportAdConfigs is changed in place: duapps entries
     * are removed while that SDK is not ready, so the caller's list can shrink before it reaches
     * MagicAdLoader.
     */
    public static AdLoader loadAd(@NonNull Context context,
                                  @NonNull String position,
                                  final int adCount,
                                  @NonNull List<AdConfig> supportAdConfigs,
                                  String adType,
                                  boolean needIcon,
                                  boolean needPicture,
                                  boolean singleAdLoad,
                                  @NonNull final OnAdListener listener) {

        if (config == null) {
            if (AdUtils.isDebug()) {
                throw new IllegalStateException("Did you initialize this ad loader?");
            }
            return null;
        }
        if (adCount <= 0 || supportAdConfigs.isEmpty()) {
            if (AdUtils.isDebug()) {
                throw new IllegalArgumentException(
                        String.format(Locale.getDefault(),
                                "check your argument[adCount=%d, supportAdConfigsSize=%d]",
                                adCount, supportAdConfigs.size()));
            }
            return null;
        }

        AdUtils.reset();

        // 验证百度广告
        for (int i = supportAdConfigs.size() - 1; i >= 0; i--) {
            AdConfig adConfig = supportAdConfigs.get(i);
            if (!baiduAdReady && "duapps".equals(adConfig.getAdSourceId())) {
                AdUtils.log("SyretorAdLoader", "Baidu SDK not init, skip this position(%s)'s baidu ad config",
                        new Object[]{position});
                supportAdConfigs.remove(i);
            } else {
                // Each kept config learns the position and whether an icon and a picture are
                // needed before the loader sees it.
                adConfig.initialize(position, adType, needIcon, needPicture);
                if (AdUtils.isDebug()) {
                    if ("iomobi".equals(adConfig.getAdSourceId())) {
                        ((IOmobiConfigImpl) adConfig).mTitle.clear();
                    }
                }
            }
        }

        // 自动检测数据更新
        AdConfigUpdater.checkForUpdate(context);

        // The loader starts immediately, so the returned handle is already running.
        MagicAdLoader adLoader = new MagicAdLoader(context, position, adCount, supportAdConfigs, singleAdLoad, listener);
        adLoader.startLoad();
        return adLoader;
    }

    /**
     * True only when the stored position exists and lists at least one source. It does not check
     * whether a source's SDK is ready.
     */
    public static boolean hasAdSources(@NonNull Context context, @NonNull String position) {
        AdPosition adPosition = AdConfigDatabase.getInstance(context).getPosition(position);
        if (adPosition == null) {
            return false;
        }
        ArrayList<?> adSources = adPosition.getSources();
        if (adSources == null || adSources.isEmpty()) {
            return false;
        }
        return true;
    }

}
