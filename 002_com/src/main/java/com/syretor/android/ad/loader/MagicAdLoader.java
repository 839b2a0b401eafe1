/*
 * Loads up to requiredCount ads for one ad position by trying several sources in turn. startLoad
 * checks the stored position config, a show-distance counter and a list of allowed hours, then
 * splits the sources that have a config into a quota list and a weight list. loadNextSource starts
 * one MultipleAdLoader at a time, quota sources first and then weighted random picks, and each
 * batch's onAdLoadEnd either starts the next source or finishes. Depending on the one-by-one flag,
 * ads reach the OnAdListener as batches deliver them or all together at the end, followed by
 * onAdLoadEnd.
 */
package com.syretor.android.ad.loader;

import android.content.Context;
import android.text.TextUtils;

import com.syretor.android.ad.Ad;
import com.syretor.android.ad.AdConfig;
import com.syretor.android.ad.AdLoader;
import com.syretor.android.ad.AdLoaderConfig;
import com.syretor.android.ad.SyretorAdLoader;
import com.syretor.android.ad.OnAdListener;
import com.syretor.android.ad.config.AdPreferences;
import com.syretor.android.ad.util.AdUtils;
import com.syretor.android.ad.storage.AdConfigDatabase;
import com.syretor.android.ad.storage.AdPosition;
import com.syretor.android.ad.storage.AdSource;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

/*
逻辑:
* 配置信息
* 先加入到Map，adSourceId为KEY，adConfig为value
*
* 检查该adPosition，是否在这次请求间隔内
*
* */
public class MagicAdLoader implements AdLoader, OnAdListener {

    private Context context;
    private String adPosition;
    /**
     * Target total across all sources. loadedCount counts every ad received so far, whether
     * dispatched or buffered.
     */
    private final int requiredCount;
    private int loadedCount;
    private boolean singleAdLoad;
    private OnAdListener adListener;
    private AdLoaderConfig loaderConfig;
    /**
     * Keyed by source id, so a duplicate id keeps the last config. An entry is removed when its
     * source starts loading, which stops a source that sits in both the quota and weight lists
     * from loading twice.
     */
    private final HashMap<String, AdConfig> adConfigs = new HashMap<>();
    private final ArrayList<AdSource> quotaSources = new ArrayList<>();
    private final ArrayList<AdSource> weighSources = new ArrayList<>();
    private MultipleAdLoader currentLoader;
    /**
     * Used only when ads are buffered instead of sent one by one.
     */
    private ArrayList<Ad> loadedAds;
    /**
     * 0 before startLoad, 1 once started, 2 after onDestroy.
     */
    private final AtomicInteger state = new AtomicInteger(0);

    /**
     * @param requiredCount 需要加载的广告数量
     * @param configs       需要加载的广告配置
     * @param adListener    广告加载监听器
     */
    public MagicAdLoader(Context context, String adPosition, int requiredCount, List<AdConfig> configs, boolean singleAdLoad, OnAdListener adListener) {
        this.context = context;
        this.adPosition = adPosition;
        this.requiredCount = requiredCount;
        this.singleAdLoad = singleAdLoad;
        this.adListener = adListener;
        this.loadedCount = 0;
        this.loaderConfig = SyretorAdLoader.getAdLoaderConfig();
        for (AdConfig config : configs) {
            adConfigs.put(config.getAdSourceId(), config);
        }
    }

    public void startLoad() {
        // getAndSet makes a second call throw. A call after onDestroy throws as well, since state
        // is then 2.
        if (state.getAndSet(1) != 0) {
            throw new IllegalStateException("this ad loader can only invoke once");
        }
        // Every early exit goes through onAdLoadEnd. With nothing loaded and no pending sources,
        // the listener gets onAdLoadFail and then onAdLoadEnd.
        if (adConfigs.isEmpty()) {
            onAdLoadEnd();
            return;
        }
        GlobalAdTracker.getInstance().onAdLoadInvoke(adPosition);
        AdPosition adPos = AdConfigDatabase.getInstance(context).getPosition(adPosition);
        if (adPos == null) {
            log("This position's config is null, exit");
            onAdLoadEnd();
            return;
        }
        ArrayList<AdSource> adSources = adPos.getSources();
        if (adSources == null || adSources.isEmpty()) {
            log("This position's ad source is empty, exit");
            onAdLoadEnd();
            return;
        }
        // With distance d, a load goes ahead when the stored count is 0 or when (count + 1) % (d +
        // 1) == 1. For d = 2: count 0 loads, 1 and 2 skip, and 3 loads. This method raises the
        // count only on the skip path.
        long distance = adPos.getShowDistance();
        if (distance > 0) {
            int mAdLoadedCount = AdPreferences.getInstance().getLoadCount(adPosition);
            if (mAdLoadedCount > 0 && ((mAdLoadedCount + 1) % (distance + 1)) != 1) {
                log("distance skip! distance=%s, mAdLoadedCount=%s", distance, mAdLoadedCount);
                AdPreferences.getInstance().incrementLoadCount(adPosition);
                onAdLoadEnd();
                return;
            }
        }
        String showTimes = adPos.getShowTimes();
        if (!TextUtils.isEmpty(showTimes)) {
            boolean showed = false;
            // Hour from 0 to 23 in the default time zone. showTimes is a comma-separated hour
            // list, and entries that fail to parse are ignored. With "9, 21", loads go ahead only
            // during hours 9 and 21.
            int currentHour = Integer.parseInt(new SimpleDateFormat("HH", Locale.getDefault()).format(new Date()));
            for (String hour : showTimes.trim().split(",")) {
                try {
                    if (currentHour == Integer.parseInt(hour.trim())) {
                        showed = true;
                        break;
                    }
                } catch (Exception e) {

                }
            }
            if (!showed) {
                log("show time skip! show_times=%s, current time=%s", showTimes, currentHour);
                onAdLoadEnd();
                return;
            }
        }
        log("ad source count: %d", adSources.size());
        // A source needs a matching config. It joins the quota list if its quota is positive and
        // the weight list if its weight is positive, both if both are, and it is ignored if
        // neither is.
        for (AdSource adSource : adSources) {
            if (adConfigs.containsKey(adSource.getSourceId())) {
                if (adSource.getQuota() > 0) {
                    quotaSources.add(adSource);
                }
                if (adSource.getWeight() > 0) {
                    weighSources.add(adSource);
                }
            }
        }
        if (AdUtils.isDebug()) {
            if (!quotaSources.isEmpty()) {
                for (AdSource adSource : quotaSources) {
                    log("quota -> ad_source: %s, value: %d", adSource.getSourceId(), adSource.getQuota());
                }
            }
            if (!weighSources.isEmpty()) {
                for (AdSource adSource : weighSources) {
                    log("weigh -> ad_source: %s, value: %d", adSource.getSourceId(), adSource.getWeight());
                }
            }
        }
        if (quotaSources.isEmpty() && weighSources.isEmpty()) {
            log("No quota ad source and no weigh ad source, exit");
            onAdLoadEnd();
            return;
        }
        GlobalAdTracker.getInstance().onAdLoadStart(adPosition);
        loadNextSource();
    }

    /**
     * Starts at most one source per call, quota sources in list order first and then weighted
     * picks. The batch's onAdLoadEnd calls back here until the target is met or the lists are
     * empty.
     */
    private void loadNextSource() {
        AdSource adSource;
        AdConfig adConfig;
        log("check quota ad source list...");
        while (!quotaSources.isEmpty()) {
            adSource = quotaSources.remove(0);
            log("quota ad source: %s", adSource.toString());
            // This class only reads the stored per-source count, and a source whose count has
            // reached its quota is dropped.
            int current = AdPreferences.getInstance().getQuotaCount(adPosition, adSource.getSourceId());
            if (current >= adSource.getQuota()) {
                // 没有配额了, 检查下一个
                log("ad source(%s)'s quota has been used, check next one", adSource.getSourceId());
                continue;
            }
            adConfig = adConfigs.remove(adSource.getSourceId());
            if (adConfig == null) {
                log("exception：skip this ad source(%s) and check next one", adSource.getSourceId());
                continue;
            }
            loadSource(adConfig, adSource, false);
            return;
        }
        log("check weigh ad source list...");
        // Each pick is removed from the list. A pick whose config was already taken by the quota
        // pass is skipped.
        while (!weighSources.isEmpty()) {
            adSource = pickWeightedSource(weighSources);
            log("weigh ad source: %s", adSource.toString());
            adConfig = adConfigs.remove(adSource.getSourceId());
            if (adConfig != null) {
                loadSource(adConfig, adSource, true);
                return;
            }
            log("this ad source(%s) has be used, skip and check next one", adSource.getSourceId());
        }
        log("weigh list is empty, load end");
        onAdLoadEnd();
    }

    /**
     * Weighted random pick that also removes the chosen source. With weights 1 and 3 the total is
     * 4: a draw of 0 picks the first and a draw of 1 to 3 picks the second, so the second wins
     * three times in four. Only positive weights reach this list, so the total is at least 1.
     */
    private AdSource pickWeightedSource(ArrayList<AdSource> sources) {
        if (sources.size() == 1) {
            return sources.remove(0);
        }
        // 求出权重值的总和
        int totalWeight = 0;
        for (AdSource adSource : sources) {
            totalWeight += adSource.getWeight();
        }
        int randomValue = new Random().nextInt(totalWeight);
        for (AdSource adSource : sources) {
            if (randomValue < adSource.getWeight()) {
                sources.remove(adSource);
                return adSource;
            }
            randomValue -= adSource.getWeight();
        }
        return sources.remove(0);
    }

    private void loadSource(AdConfig adConfig, AdSource adSource, boolean isWeigh) {
        // Only the remaining number is requested from the next source. For example, with 2 of 5
        // already loaded it asks for 3.
        int count = requiredCount - loadedCount;
        if (count <= 0) {
            onAdLoadEnd();
        } else {
            currentLoader = new MultipleAdLoader(context, count, adConfig, adSource, isWeigh, singleAdLoad, this);
            currentLoader.setOptions(loaderConfig.needRemovalRepeated(), loaderConfig.isOneByeOne());
            log("start load ad(ad source: %s, is weigh: %s)", adConfig.getAdSourceId(), isWeigh);
            currentLoader.start();
        }
    }

    private boolean hasPendingSources() {
        return !quotaSources.isEmpty() || !weighSources.isEmpty();
    }

    @Override
    public void onAdLoaded(List<Ad> ads) {
        if (checkDestroyed()) {
            return;
        }
        // Counts toward the target in both modes. In one-by-one mode ads go straight out;
        // otherwise they wait for the final onAdLoadEnd.
        loadedCount += ads.size();
        if (loaderConfig.isOneByeOne()) {
            dispatchAds(ads);
        } else {
            if (loadedAds == null) {
                loadedAds = new ArrayList<>();
            }
            loadedAds.addAll(ads);
        }
    }

    /**
     * Batch failures are not acted on here. Whether anything was loaded is decided in onAdLoadEnd.
     */
    @Override
    public void onAdLoadFail() {

    }

    @Override
    public void onAdLoadEnd() {
        if (checkDestroyed()) {
            return;
        }
        // loadNextSource empties the lists as it goes and ends in onAdLoadEnd, so this recursion
        // stops once no source is left.
        if (loadedCount < requiredCount && hasPendingSources()) {
            loadNextSource();
        } else {
            if (loaderConfig.isOneByeOne()) {
                // In one-by-one mode the ads are already out, so only a run with no ads is
                // reported, as a failure.
                if (loadedCount == 0) {
                    dispatchAds(null);
                }
            } else {
                dispatchAds(loadedAds);
                loadedAds = null;
            }
            if (adListener != null) {
                adListener.onAdLoadEnd();
            }
        }
    }

    /**
     * Once destroyed, it frees any buffered ads so that late callbacks leave nothing behind.
     */
    private boolean checkDestroyed() {
        if (state.get() == 2) {
            if (loadedAds != null && !loadedAds.isEmpty()) {
                for (Ad ad : loadedAds) {
                    ad.onDestroy();
                }
                loadedAds.clear();
            }
            return true;
        }
        return false;
    }

    private void dispatchAds(List<Ad> ads) {
        // With no listener, ads are destroyed rather than left undelivered. An empty or null list
        // counts as a failure.
        if (adListener == null) {
            if (ads != null && !ads.isEmpty()) {
                for (Ad ad : ads) {
                    ad.onDestroy();
                }
            }
        } else if (ads == null || ads.isEmpty()) {
            adListener.onAdLoadFail();
        } else {
            adListener.onAdLoaded(ads);
        }
    }

    @Override
    public void onAdClick(Ad ad) {
        if (adListener != null) {
            adListener.onAdClick(ad);
        }
    }

    private void log(String msg, Object... args) {
        String tag = AdUtils.getLogger("MagicAdLoader");
        AdUtils.log(AdUtils.getLogger(tag), adPosition + ": " + msg, args);
    }

    @Override
    public void onDestroy() {
        // Setting state 2 first makes callbacks still coming from the current batch return early.
        state.set(2);
        if (currentLoader != null) {
            currentLoader.destroy();
            currentLoader = null;
        }
        adListener = null;
        quotaSources.clear();
        weighSources.clear();
        log("MagicAdLoader destroyed");
    }

}
