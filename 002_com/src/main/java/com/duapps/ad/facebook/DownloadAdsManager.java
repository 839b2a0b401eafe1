/*
 * Pre-caches download ads for one sid. setNotifyListener starts a request, and adLoadCallback
 * receives the response, filters and parses it, then stores up to maxCacheSize entries in cacheMap
 * keyed by AdData. cacheReceiver is registered in the constructor and drops cached entries whose
 * pre-parse result arrives as a failure over a local broadcast. getCachedAds and getAd return the
 * cached NativeAdData in insertion order and report entries of type 2. cacheMap is the shared
 * state, and every read and write locks on it. The loading, failed and active flags are inherited
 * fields.
 */
package com.duapps.ad.facebook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.duapps.ad.NativeAdLoadListener;
import com.duapps.ad.base.AdDataParser;
import com.duapps.ad.base.AdLoadCallback;
import com.duapps.ad.base.AdReporter;
import com.duapps.ad.base.AdRequestManager;
import com.duapps.ad.base.ToolboxLog;
import com.duapps.ad.util.CommonUtils;
import com.duapps.ad.entity.AdData;
import com.duapps.ad.entity.AdModel;
import com.duapps.ad.entity.NativeAdItem;
import com.duapps.ad.entity.base.CachedAdEntity;
import com.duapps.ad.entity.base.NativeAdData;
import com.duapps.ad.stats.AdStatsReporter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 下载广告预缓存管理类
 */
public class DownloadAdsManager extends CachedAdEntity {
    // 最大缓存单位
    private int maxCacheSize;

    // 缓存数组
    private LinkedHashMap<AdData, NativeAdData> cacheMap = new LinkedHashMap<>();

    /**
     * construct
     *
     * @param ctx
     * @param sid
     */
    public DownloadAdsManager(Context ctx, int sid, long expireTime, int maxCacheSize) {
        // Delegates with a null listener.
        this(ctx, sid, expireTime, maxCacheSize, null);
    }

    /**
     * construct
     *
     * @param ctx
     * @param sid
     */
    public DownloadAdsManager(Context ctx, int sid, long expireTime, int maxCacheSize, NativeAdLoadListener callback) {
        super(ctx, sid, expireTime);
        setMaxCacheSize(maxCacheSize);
        this.callback = callback;
        loadCount = 2;
        // 注册预缓存结果接收器
        registerCacheReceiver();
    }

    /**
     * 设置缓存数目
     * 
     * @param maxCacheSize
     */
    private void setMaxCacheSize(int maxCacheSize) {
        // Clamps to the range 1..10. For example, 5 stays 5, while 0, -3 and 15 all become 10.
        if (maxCacheSize <= 10 && maxCacheSize > 0) {
            this.maxCacheSize = maxCacheSize;
        } else {
            this.maxCacheSize = 10;
        }
    }

    @Override
    public void setNotifyListener(boolean notify) {
        super.setNotifyListener(notify);
        // The flag is passed to super before these checks, so it is stored even when no load
        // follows. A request is sent only when the network is up, no load is in flight, and the
        // cache is empty.
        if (!CommonUtils.isNetworkAvailable(context)) {
            ToolboxLog.info("DownloadAdsManager", "network error && sid = " + sid);
            return;
        }
        if (loading) {
            return;
        }
        // Even one cached ad skips the request. getCachedAds does not remove entries, so the cache
        // refills only after clear() or receiver removals empty it.
        if (getAvailableCount() > 0) {
            ToolboxLog.info("DownloadAdsManager", "Do not need to load");
            return;
        }
        // Resets the failure flag so that the state of the new request starts clean. onFailed or
        // an empty parse result sets it again.
        failed = false;
        // 执行加载
        AdRequestManager.getInstance(context).requestAds(sid, 1, adLoadCallback, 10);
        loading = true;
        active = true;
    }

    /**
     * 过滤无效广告
     * 
     * @param datas
     * @return
     */
    private List<AdData> filterValidAds(List<AdData> datas) {
        // Keeps ads that are valid and whose package is not installed on the device, in input
        // order. An empty input gives an empty list.
        List<AdData> result = new ArrayList<>();
        for (AdData data : datas) {
            if (!CommonUtils.isPackageInstalled(context, data.pkgName) && data.isValid()) {
                result.add(data);
            }
        }
        return result;
    }

    @Override
    public int getAvailableCount() {
        int result = 0;
        // Reads the size under the same lock the writers use, so the count matches a consistent
        // map state.
        synchronized (cacheMap) {
            result = cacheMap.size();
        }
        return result;
    }

    /**
     * Builds new lists while holding the lock and leaves the cache untouched. Repeated calls
     * therefore return the same ads and report the type-2 keys again. A null value is left out of
     * the result, but its key is still reported if its type is 2.
     */
    public List<NativeAdData> getCachedAds() {
        List<AdData> reportData = new ArrayList<>();
        List<NativeAdData> resData = new ArrayList<>();
        NativeAdData ad;
        AdData adData = null;
        synchronized (cacheMap) {
            Iterator<Map.Entry<AdData, NativeAdData>> it = cacheMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<AdData, NativeAdData> entry = it.next();
                adData = entry.getKey();
                ad = entry.getValue();
                if (adData != null && adData.type == 2) {
                    reportData.add(adData);
                }
                if (ad != null) {
                    resData.add(ad);
                }
            }
            // Reports only when at least one type-2 key was found, and does so while still holding
            // the lock.
            if (reportData.size() > 0) {
                // 上报广告
                AdReporter.getInstance(context).report(reportData);
            }

        }
        return resData;
    }

    @Override
    public void clear() {
        synchronized (cacheMap) {
            cacheMap.clear();
        }
    }

    /**
     * 广播接收器，接收预解析结果并移除解析失败的广告
     */
    private BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing ad_id reads as -1 and a missing result type reads as 0. Only result type 1
            // keeps an entry; any other type removes every key whose id matches. Removal goes
            // through the iterator, so the map is not modified under a live iteration.
            if ("action_notify_preparse_cache_result".equals(intent.getAction())) {
                long parseResultId = intent.getLongExtra("ad_id", -1);
                int parseResultType = intent.getIntExtra("parse_result_type", 0);
                synchronized (cacheMap) {
                    if (cacheMap.size() > 0) {
                        Iterator<AdData> iterator = cacheMap.keySet().iterator();
                        while (iterator.hasNext()) {
                            final AdData data = iterator.next();
                            if (data.id == parseResultId) {
                                if (parseResultType != 1) {
                                    iterator.remove();
                                }
                            }
                        }
                    }

                }
            }
        }
    };

    /**
     * 广告加载回调
     */
    AdLoadCallback<AdModel> adLoadCallback = new AdLoadCallback<AdModel>() {
        @Override
        public void onStart() {
            ToolboxLog.verbose("DownloadAdsManager", "start load cache data--");
            loading = true;
        }

        @Override
        public void onSuccess(int code, AdModel data) {
            // A code other than 200 or a null model caches nothing and only clears loading,
            // without setting failed.
            if (code == 200 && data != null) {
                List<AdData> validAds = filterValidAds(data.ads);
                List<AdData> list = AdDataParser.parse(context, validAds);
                synchronized (cacheMap) {
                    // An empty parse result counts as a load failure. It is reported, failed is
                    // set, and loading is cleared before the early return.
                    if (list.size() <= 0) {
                        // 统计加载失败统计
                        AdStatsReporter.reportLoadFailure(context, sid);

                        failed = true;
                        loading = false;
                        return;
                    }

                    // cache no more than maxCacheSize ads
                    int realCacheSize = maxCacheSize - getAvailableCount();
                    int size = list.size() > realCacheSize ? realCacheSize : list.size();
                    for (int i = 0; i < size; i++) {
                        final AdData curInfo = list.get(i);
                        if (curInfo != null && curInfo.isValid()) {
                            cacheMap.put(curInfo, new NativeAdItem(context, curInfo, null));
                        }
                    }
                    ToolboxLog.verbose("DownloadAdsManager", "store data into cache list -- list.size = " + cacheMap.size());
                }
            }

            loading = false;
        }

        @Override
        public void onFailed(int code, String msg) {
            // Leaves the cache unchanged and only updates the flags.
            failed = true;
            loading = false;
            ToolboxLog.verbose("DownloadAdsManager", "fail to get cache -" + msg);
        }
    };

    /**
     * register cache receiver
     */
    private void registerCacheReceiver() {
        // A registration failure is swallowed. In that case parse-failure broadcasts never prune
        // the cache.
        try {
            LocalBroadcastManager.getInstance(context).registerReceiver(cacheReceiver, new IntentFilter("action_notify_preparse_cache_result"));
        } catch (Exception e) {
        }
    }

    @Override
    public Object getAd() {
        // Returns a List<NativeAdData> through getCachedAds, so every call also triggers the
        // type-2 report.
        return getCachedAds();
    }
}
