/*
 * Keeps a pool of prefetched ad data and hands it out one item at a time. setNotifyListener
 * requests only the shortfall between cacheSize and the count still usable, and cacheLoadCallback
 * appends the filtered results to the list. getAd and pollCachedAd take entries from the front,
 * skip unusable ones and wrap the first usable one in an InMobiAd that shares the inherited error
 * callback. Items whose pid names an installed package are dropped both when they arrive and when
 * the pool is counted.
 */
package com.duapps.ad.inmobi;

import android.content.Context;
import android.text.TextUtils;

import com.duapps.ad.AdError;
import com.duapps.ad.base.AdLoadCallback;
import com.duapps.ad.base.AdRequestManager;
import com.duapps.ad.base.PidConfig;
import com.duapps.ad.base.ToolboxLog;
import com.duapps.ad.entity.base.AdEntity;
import com.duapps.ad.entity.base.NativeAdData;
import com.duapps.ad.stats.AdStatsReporter;
import com.duapps.ad.util.CommonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * InMobi的Cache方式<br>
 * 数据请求模块，用来请求广告缓存池数据<br>
 */
public class InMobiCache extends AdEntity {

    private static final String logTag = InMobiCache.class.getSimpleName();
    /**
     * The wrapper does not guard iterators or compound steps, so the code below also locks on the
     * list explicitly.
     */
    private final List<IMData> cacheList = Collections.synchronizedList(new LinkedList<IMData>());
    private int cacheSize;

    public InMobiCache(Context context, int sid, long expireTime, int cacheSize) {
        super(context, sid, expireTime);
        this.cacheSize = cacheSize;
    }

    @Override
    public void setNotifyListener(boolean notify) {
        super.setNotifyListener(notify);
        // With no network nothing is requested, but the super call has already stored the notify
        // flag.
        if (!CommonUtils.isNetworkAvailable(context)) {
            return;
        }
        // 根据 cache 的大小和现有数量 决定加载的个数
        if (cacheSize == 0) {
            ToolboxLog.info(logTag, "cacheSize is zero");
            return;
        }
        String inId = PidConfig.getInstance(context).getImCacheId();
        ToolboxLog.info(logTag, "ImCache inId = " + inId);
        // Example: cacheSize 5 with 3 usable entries requests 2; getAvailableCount prunes stale
        // entries before this subtraction.
        int needSize = cacheSize - getAvailableCount();
        // loading blocks a second request while one is in flight; onSuccess or onFailed clears it.
        if (needSize > 0 && !loading) {
            loading = true;
            active = true;
            loadCache(inId, needSize);
        }
    }

    @Override
    public int getCacheSize() {
        return cacheSize;
    }

    /**
     * 消费缓存池中的一条广告，真正实例化对象
     */
    public NativeAdData pollCachedAd() {

        IMData data = null;
        synchronized (cacheList) {
            // Unusable entries are removed too, so a poll discards any stale data ahead of the
            // first usable item; only isAvailable is checked here.
            while (cacheList.size() > 0) {
                data = cacheList.remove(0);
                // 校验广告是否可用
                if (null != data && data.isAvailable()) {
                    break;
                }
                data = null;
            }
        }
        // Every poll is reported, with FAIL when the list held no usable entry.
        AdStatsReporter.reportPoll(context, data == null ? "FAIL" : "OK", sid);
        return data == null ? null : new InMobiAd(context, data, callback);
    }

    /**
     * 获取可用缓存数量
     */
    @Override
    public int getAvailableCount() {

        // Counting also prunes: null entries, unavailable ones and those whose package is now
        // installed are removed from the list.
        int count = 0;
        synchronized (cacheList) {
            Iterator<IMData> it = cacheList.iterator();
            while (it.hasNext()) {
                IMData data = it.next();
                if (null == data) {
                    it.remove();
                    continue;
                }
                if (data.isAvailable() && isValid(context, data.pid)) {
                    count++;
                } else {
                    it.remove();
                }
            }
        }
        return count;
    }

    @Override
    public void clear() {
        synchronized (cacheList) {
            cacheList.clear();
        }
    }

    private void loadCache(String inId, int loadSize) {
        AdRequestManager.getInstance(context).loadInMobiCache(sid, inId, String.valueOf(loadSize),
                cacheLoadCallback);
    }

    AdLoadCallback<IMDataModel> cacheLoadCallback = new AdLoadCallback<IMDataModel>() {

        @Override
        public void onStart() {

            ToolboxLog.verbose(logTag, "start load cache data--");
            loading = true;
            active = true;
        }

        @Override
        public void onSuccess(int respStatusCode, IMDataModel model) {

            // loading is cleared before the status check, so a non-200 response or a null model
            // ends the load without adding data or reporting a failure.
            loading = false;
            if (respStatusCode == 200 && model != null) {
                ToolboxLog.info(logTag, respStatusCode + "");
                List<IMData> dataList = filterValid(model.dataList);
                // An empty response, or one where every item was filtered out, is reported as a
                // cache-empty event rather than a failure.
                if (dataList.size() <= 0) {
                    AdStatsReporter.reportCacheEmpty(context, sid);
                    return;
                }
                synchronized (cacheList) {
                    cacheList.addAll(dataList);
                    ToolboxLog.verbose(logTag, "store data into cache list -- list.size = " + cacheList.size());
                }
            }
        }

        @Override
        public void onFailed(int respStatusCode, String msg) {
            ToolboxLog.verbose(logTag, "fail to get cache -" + msg);
            failed = true;
            loading = false;
            // The failure reaches the entity listener only through the inherited callback, which
            // still requires notifyListener; cancelled stops it entirely.
            if (!cancelled && null != callback) {
                callback.onAdError(new AdError(respStatusCode, msg));
            }
        }
    };

    private List<IMData> filterValid(List<IMData> list) {

        List<IMData> data = new ArrayList<IMData>();
        for (IMData item : list) {
            if (isValid(context, item.pid)) {
                data.add(item);
            }
        }
        return data;
    }

    private boolean isValid(Context context, String pid) {

        // An empty or null pid counts as valid; otherwise the item stays valid only while that
        // package is not installed.
        if (TextUtils.isEmpty(pid)) {
            return true;
        }
        return !CommonUtils.isPackageInstalled(context, pid);
    }

    @Override
    public Object getAd() {
        // Each call consumes an entry from the pool.
        return pollCachedAd();
    }
}
