/*
 * Shows native ads for one ad slot one at a time, with valid ads queued in a local cache. An
 * AdLoader fills that cache, and its results go either straight into the cache, as with fill(), or
 * on to showing the next ad when load() is waiting. The ad being shown gets a click callback that
 * wraps the listener's onClick between the DuClickCallback hooks. getCacheAd() moves one cached ad
 * into a new DuNativeAd that shares this instance's loader.
 */
package com.duapps.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.duapps.ad.entity.base.NativeAdData;
import com.duapps.ad.manager.AdLoadListener;
import com.duapps.ad.manager.AdLoader;

import java.util.LinkedList;
import java.util.List;

/**
 * 一个广告位的原生广告: 通过 manager.AdLoader 加载并缓存, 一次展示一条
 */
public class DuNativeAd {
    private final Context context;
    private final int pid;
    private final AdLoader loader;
    // getCacheAd() 返回的广告与父广告共用 loader, 不能注销它
    private final boolean ownsLoader;
    private final LinkedList<NativeAdData> cache;
    /**
     * load() posts showNext() here when the cache already holds an ad, so the listener is called
     * after load() returns rather than inside it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private NativeAdData adData;
    private DuAdListener listener;
    private DuClickCallback clickCallback;
    /**
     * Set only by load(). Loader results then trigger showNext() or onError; with fill() it stays
     * false, so results just land in the cache and errors are ignored.
     */
    private boolean loadRequested;

    public DuNativeAd(Context context, int pid) {
        // Defaults to caching a single ad.
        this(context, pid, 1);
    }

    public DuNativeAd(Context context, int pid, int cacheSize) {
        this.context = context;
        this.pid = pid;
        this.cache = new LinkedList<>();
        this.ownsLoader = true;
        this.loader = new AdLoader(context, pid, cacheSize);
        loader.setListener(new AdLoadListener() {
            @Override
            public void onAdsLoaded(List<NativeAdData> ads) {
                // Locked because isHasCached() and pollCache() read the same list.
                synchronized (cache) {
                    cache.addAll(ads);
                }
                // The flag is cleared before showNext(), so a second loader callback does not
                // dispatch to the listener again.
                if (loadRequested) {
                    loadRequested = false;
                    showNext();
                }
            }

            @Override
            public void onError(AdError error) {
                // Errors reach the listener only while a load() is pending; errors during fill()
                // are silent.
                if (loadRequested) {
                    loadRequested = false;
                    if (listener != null) {
                        listener.onError(DuNativeAd.this, error);
                    }
                }
            }
        });
    }

    // getCacheAd() 返回的单条广告
    private DuNativeAd(DuNativeAd parent, NativeAdData adData) {
        // Listener and click callback are copied once here, so later setters on the parent do not
        // reach this ad. Its own cache starts empty, and ownsLoader is false so destory() leaves
        // the shared loader attached.
        this.context = parent.context;
        this.pid = parent.pid;
        this.loader = parent.loader;
        this.ownsLoader = false;
        this.cache = new LinkedList<>();
        this.listener = parent.listener;
        this.clickCallback = parent.clickCallback;
        setAdData(adData);
    }

    public void setMobulaAdListener(DuAdListener listener) {
        this.listener = listener;
    }

    public void setProcessClickCallback(DuClickCallback callback) {
        this.clickCallback = callback;
    }

    /** 加载一条广告, 结果回调 DuAdListener */
    public void load() {
        // A valid cached ad answers the request without starting the loader.
        if (isHasCached()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    showNext();
                }
            });
            return;
        }
        loadRequested = true;
        loader.start();
    }

    /** 在后台填充缓存 */
    public void fill() {
        loader.start();
    }

    public boolean isHasCached() {
        synchronized (cache) {
            // Only checks for validity; expired entries stay in the list until pollCache()
            // discards them.
            for (NativeAdData ad : cache) {
                if (ad.isCacheValid()) {
                    return true;
                }
            }
            return false;
        }
    }

    /** 取出一条缓存的广告, 没有时返回 null */
    public DuNativeAd getCacheAd() {
        NativeAdData ad = pollCache();
        return ad == null ? null : new DuNativeAd(this, ad);
    }

    private NativeAdData pollCache() {
        synchronized (cache) {
            NativeAdData ad;
            // Takes entries from the head and destroys expired ones until it finds a valid one.
            // Example: with a cache of [expired A, valid B, C], A is destroyed, B is returned and
            // C stays queued.
            while ((ad = cache.poll()) != null) {
                if (ad.isCacheValid()) {
                    return ad;
                }
                ad.destroy();
            }
            return null;
        }
    }

    private void showNext() {
        NativeAdData ad = pollCache();
        // Reached when every cached entry had expired or the cache was empty; this reports NO_FILL
        // even though the loader itself succeeded.
        if (ad == null) {
            if (listener != null) {
                listener.onError(this, AdError.NO_FILL);
            }
            return;
        }
        setAdData(ad);
        if (listener != null) {
            listener.onAdLoaded(this);
        }
    }

    private void setAdData(NativeAdData ad) {
        // The previous ad is destroyed before it is replaced, so its registered views stop
        // handling clicks.
        if (adData != null) {
            adData.destroy();
        }
        adData = ad;
        // Replaces any callback the ad already had. Only clicks are acted on; load and error
        // reports coming from the ad data are ignored.
        adData.setCallBack(new DuAdDataCallBack() {
            @Override
            public void onAdLoaded(NativeAdData ad) {
            }

            @Override
            public void onAdError(AdError error) {
            }

            @Override
            public void onAdClick() {
                // Order on a click: onPreClick, then the listener's onClick, then onFinish.
                if (clickCallback != null) {
                    clickCallback.onPreClick();
                }
                if (listener != null) {
                    listener.onClick(DuNativeAd.this);
                }
                if (clickCallback != null) {
                    clickCallback.onFinish();
                }
            }
        });
    }

    public void registerViewForInteraction(View view) {
        // Does nothing before an ad has been shown or after destory().
        if (adData != null) {
            adData.registerView(view);
        }
    }

    public void registerViewForInteraction(View view, List<View> clickableViews) {
        if (adData != null) {
            adData.registerView(view, clickableViews);
        }
    }

    public void unregisterView() {
        if (adData != null) {
            adData.unregisterView();
        }
    }

    public void destory() {
        // Views are unregistered first, then the loader listener is detached, but only by the
        // instance that created the loader. After that the current ad is destroyed and the cache
        // is emptied.
        unregisterView();
        if (ownsLoader) {
            loader.detachListener();
        }
        if (adData != null) {
            adData.destroy();
            adData = null;
        }
        synchronized (cache) {
            cache.clear();
        }
    }

    public NativeAdData getAdData() {
        return adData;
    }

    public String getTitle() {
        return adData == null ? null : adData.getTitle();
    }

    public String getShortDesc() {
        return adData == null ? null : adData.getBody();
    }

    public String getCallToAction() {
        return adData == null ? null : adData.getCallToAction();
    }

    public String getIconUrl() {
        return adData == null ? null : adData.getIconUrl();
    }

    public String getImageUrl() {
        return adData == null ? null : adData.getCoverImageUrl();
    }

    public float getRatings() {
        // Returns 0 when no ad is set.
        return adData == null ? 0 : adData.getStarRating();
    }
}
