/*
 * Loads ads from one source for one position: start creates one BaseAdLoader per zone id, up to
 * the count needed, and all of them report back here. Each success or failure counts as one
 * completion. Successes are optionally filtered for duplicate unique keys, then passed to the
 * OnAdListener either as they arrive (one-by-one) or together once every zone has completed, and
 * onAdLoadEnd follows the final completion. After destroy, start stops creating loaders and late
 * or buffered ads are destroyed.
 */
package com.syretor.android.ad.loader;

import android.content.Context;

import com.syretor.android.ad.Ad;
import com.syretor.android.ad.AdConfig;
import com.syretor.android.ad.OnAdListener;
import com.syretor.android.ad.util.AdUtils;
import com.syretor.android.ad.storage.AdSource;

import java.util.ArrayList;
import java.util.List;

/**
 * 使用 {@link BaseAdLoader} 加载同一个渠道的多个广告位
 * 这个类只负责管理加载，并不负责统计广告的点击、展示等数据，其结果会以回调方式返回调用者
 * 这个类中的回调是在主线程中执行的
 */
class MultipleAdLoader implements LoaderListener {

    private Context context;
    private AdConfig config;
    private AdSource adSource;
    private List<String> zoneIds;
    private boolean weigh;
    private boolean removeRepeated = false;
    private boolean oneByOne = false;
    private OnAdListener listener;
    /**
     * The first min(zone count, adCount) zones are used. For example, 5 zones with 2 needed loads
     * zones 0 and 1; the value is 0 when there are no zones.
     */
    private final int maxLoadCount;
    /**
     * Each success, duplicate or failure adds one, and reaching maxLoadCount ends the batch.
     */
    private int completedCount;
    private ArrayList<Ad> loadedAds;
    private ArrayList<String> uniqueKeys;
    private boolean singleAdLoad;
    private boolean destroyed;

    MultipleAdLoader(Context context,
                     int adCount,
                     AdConfig config,
                     AdSource adSource,
                     boolean weigh,
                     boolean singleAdLoad,
                     OnAdListener adListener) {
        this.context = context;
        this.config = config;
        this.adSource = adSource;
        this.zoneIds = adSource.getZoneIdList();
        if (zoneIds == null || zoneIds.isEmpty()) {
            this.maxLoadCount = 0;
        } else {
            this.maxLoadCount = Math.min(zoneIds.size(), adCount);
        }
        this.weigh = weigh;
        this.singleAdLoad = singleAdLoad;
        this.listener = adListener;
        this.destroyed = false;
    }

    /**
     * Both default to false and are read when results arrive, so they must be set before start.
     */
    void setOptions(boolean removeRepeated, boolean oneByOne) {
        this.removeRepeated = removeRepeated;
        this.oneByOne = oneByOne;
    }

    void start() {
        if (destroyed) {
            log("this ad loader has been destroyed, exit!");
            return;
        }
        completedCount = 0;
        // With no zones, the single failure makes completedCount 1, which is past 0, so the
        // listener gets onAdLoadFail and then onAdLoadEnd.
        if (maxLoadCount <= 0) {
            onAdLoadFail();
            return;
        }
        GlobalAdTracker.getInstance().onAdLoad(config.getAdPosition(), config.getAdSourceId(), completedCount);
        // 开始加载
        for (int i = 0; i < maxLoadCount; i++) {
            if (destroyed) {
                log("skip for loop, this ad loader has been destroyed!");
                return;
            }
            // 构造要传给广告加载器的参数
            LoadParams params = new LoadParams();
            params.sourceToken = adSource.getSourceToken();
            params.zoneId = zoneIds.get(i).trim();
            params.weigh = weigh;
            params.singleAdLoad = singleAdLoad;
            // 由与config对应的AdLoader开始加载
            BaseAdLoader loader = AdLoaderFactory.createLoader(context, config, params);
            if (loader != null) {
                // Set before load, since on the main thread load runs the request synchronously.
                loader.setListener(MultipleAdLoader.this);
                loader.load();
            }
        }
    }

    @Override
    public void onAdLoadSuccess(Ad ad) {
        log("ad load completed, title=%s", ad.getTitle());
        if (destroyed) {
            ad.onDestroy();
            if (loadedAds != null && !loadedAds.isEmpty()) {
                for (Ad ad2 : loadedAds) {
                    ad2.onDestroy();
                }
                loadedAds = null;
            }
            log("skip onAdLoaded, this ad loader has been destroyed!");
            return;
        }
        // Duplicates by unique key are destroyed and tracked, yet they still count as a completion
        // through dispatchResult.
        if (removeRepeated) {
            if (uniqueKeys == null) {
                uniqueKeys = new ArrayList<>();
            }
            String key = ad.getUniqueKey();
            if (uniqueKeys.contains(key)) {
                ad.onDestroy();
                ad = null;
                log("loaded ad is repeated!");
                GlobalAdTracker.getInstance().onAdRepeated(config.getAdPosition(), config.getAdSourceId(), 1);
            } else {
                uniqueKeys.add(key);
            }
        }
        if (ad != null) {
            if (loadedAds == null) {
                loadedAds = new ArrayList<>();
            }
            loadedAds.add(ad);
            log("load success!");
            GlobalAdTracker.getInstance().onAdLoadCompleted(config.getAdPosition(), config.getAdSourceId(), 1);
        }
        dispatchResult();
    }

    @Override
    public void onAdLoadFail() {
        if (destroyed) {
            log("skip onAdError, this ad loader has been destroyed!");
            return;
        }
        dispatchResult();
    }

    /**
     * In batch mode with 3 zones, the first two completions return and the third delivers the
     * list, or a failure if the list is empty. In one-by-one mode, each completion that finds ads
     * delivers them at once, an empty one returns unless it is the last, and the last with nothing
     * buffered sends onAdLoadFail. onAdLoadEnd follows the final completion in both modes.
     */
    private void dispatchResult() {
        ArrayList<Ad> adList = null;
        // The count and the handoff of the buffer happen under the lock, while the listener is
        // called outside it.
        synchronized (this) {
            completedCount++;
            if (oneByOne) {
                if (loadedAds != null && loadedAds.size() > 0) {
                    adList = loadedAds;
                    loadedAds = null;
                } else if (completedCount < maxLoadCount) {
                    return;
                }
            } else {
                if (completedCount < maxLoadCount) {
                    return;
                }
                if (loadedAds != null && loadedAds.size() > 0) {
                    adList = loadedAds;
                    loadedAds = null;
                }
            }
        }
        if (adList == null) {
            listener.onAdLoadFail();
        } else {
            listener.onAdLoaded(adList);
        }
        if (completedCount >= maxLoadCount) {
            listener.onAdLoadEnd();
        }
    }

    @Override
    public void onAdClick(Ad ad) {
        listener.onAdClick(ad);
    }

    /**
     * Only marks the state and frees buffered ads. Zone loaders already started keep running, and
     * their late ads are destroyed on arrival.
     */
    void destroy() {
        this.destroyed = true;
        if (loadedAds != null && !loadedAds.isEmpty()) {
            for (Ad ad : loadedAds) {
                ad.onDestroy();
            }
            loadedAds = null;
        }
        log("MultipleAdLoader destroyed");
    }

    private void log(String msg, Object... args) {
        AdUtils.log(AdUtils.getLogger("MultipleAdLoader"), config.getAdPosition() + "(" + config.getAdSourceId() + "): " + msg, args);
    }

}
