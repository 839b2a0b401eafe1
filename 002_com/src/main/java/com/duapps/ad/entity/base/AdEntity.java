/*
 * Base ad holder that keeps the context, sid, expiry and load-state flags, with default getters
 * that report an empty cache for subclasses to override. Its shared callback passes load errors to
 * the AdEntityListener only after setNotifyListener(true) has been called. Clicks are passed on
 * whatever that flag says.
 */
package com.duapps.ad.entity.base;

import android.content.Context;

import com.duapps.ad.AdError;
import com.duapps.ad.NativeAdLoadListener;
import com.duapps.ad.util.CommonUtils;

/**
 * 所有AdEntity的父类。<br>
 * 定义所有AdEntity将实现的方法。
 */
public class AdEntity<T> {

    /** 上下文对象 */
    protected Context context;
    /** 广告ID */
    protected int sid;
    public long loadTime;
    public long expireTime;
    /** 是否加载失败标识，<code>true</code>表示加载失败，<code>false</code>表示没有加载或加载成功 */
    public volatile boolean failed;
    /** 是否正在加载标识，<code>true</code>表示加载中，<code>false</code>表示没有加载 */
    public volatile boolean loading;
    /** 是否已激活--开始加载过，<code>true</code>表示加载过,<code>false</code>表示未开始加载 */
    public volatile boolean active;
    /** 是否已取消标识，<code>true</code>表示不再通知加载失败。 */
    public volatile boolean cancelled;
    public int weight;
    protected AdEntityListener listener;
    /** 是否通知广告填充监听标识，<code>true</code>表示通知，<code>false</code>表示不通知 */
    private boolean notifyListener;

    public AdEntity(Context context, int sid, long expireTime) {

        this.expireTime = expireTime;
        this.context = context;
        this.sid = sid;
        CommonUtils.checkSid(sid);
    }

    /**
     * 设置是否通知广告填充监听
     */
    public void setNotifyListener(boolean notify) {
        // The flag is read later by callback.onAdError, so it must be set before a load fails for
        // the failure to be reported.
        notifyListener = notify;
    }

    public int getCacheSize() {
        return 0;
    }

    public T getAd() {
        return null;
    }

    public int getAvailableCount() {
        return 0;
    }

    public void setListener(AdEntityListener listener) {
        this.listener = listener;
    }

    public void clear() {
    }

    /**
     * Subclasses hand this instance to their loaders and ads, so every error and click goes
     * through the checks below.
     */
    protected NativeAdLoadListener callback = new NativeAdLoadListener() {

        @Override
        public void onAdLoaded(NativeAdData object) {
        }

        @Override
        public void onAdError(AdError error) {
            // Both a listener and the notify flag are required; with notifyListener false, errors
            // are dropped without a trace.
            if (null != listener && notifyListener) {
                listener.onAdFailed(AdEntity.this, error);
            }
        }

        @Override
        public void onAdClicked() {
            if (null != listener) {
                // Click events carry no ad data, so listeners receive null here.
                listener.onAdEvent(null);
            }
        }
    };
}
