/*
 * Handles one ad request against one zone: it keeps the config, params and context, runs the
 * subclass's loadAd on the main thread, and relays results to a single LoaderListener. Results
 * come in through its final LoaderListener methods, and each one hops to the main looper when
 * called from another thread, so the listener runs on the main thread. After destroy, load returns
 * early, a late successful ad is destroyed instead of delivered, and failures and clicks are not
 * forwarded.
 */
package com.syretor.android.ad.loader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.syretor.android.ad.Ad;
import com.syretor.android.ad.AdConfig;
import com.syretor.android.ad.ImageCacheManager;
import com.syretor.android.ad.util.AdUtils;

public abstract class BaseAdLoader<CONFIG extends AdConfig> implements LoaderListener {

    private CONFIG config;
    private LoadParams loadParams;
    private Context context;
    private LoaderListener listener;
    /**
     * Set only by destroy and never cleared, so a destroyed loader cannot be reused.
     */
    private boolean destroyed;

    /**
     * Bound to the main looper at construction, and every thread hop in this class posts through
     * it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BaseAdLoader(Context context, CONFIG config, LoadParams loadParams) {
        this.context = context;
        this.config = config;
        this.loadParams = loadParams;
        this.destroyed = false;
    }

    /**
     * Must be set before load: on the main thread loadAd runs synchronously, and a result reported
     * during that call needs the listener to be there already.
     */
    void setListener(LoaderListener listener) {
        this.listener = listener;
    }

    protected boolean isWeigh() {
        return loadParams.weigh;
    }

    protected boolean isSingleAdLoad() {
        return loadParams.singleAdLoad;
    }

    /**
     * The destroyed check runs at call time, so a destroy that comes after a task is posted does
     * not stop that task.
     */
    final void load() {
        if (isDestroyed()) {
            log("ad loader is destroyed, skip load");
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            loadAd(config, loadParams);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    loadAd(config, loadParams);
                }
            });
        }
    }

    /**
     * 在主线程中实现广告加载
     */
    protected abstract void loadAd(CONFIG config, LoadParams loadParams);

    @Override
    public final void onAdLoadSuccess(Ad ad) {
        log("ad load back: completed");
        if (isDestroyed()) {
            ad.onDestroy();
            log("ad load back: is destroyed");
            return;
        }
        // Stamps the ad with this source's position and id, and routes its clicks back through
        // onAdClick so that clicks after destroy are not forwarded.
        ad.setAdSourceInfo(config.getAdPosition(), config.getAdSourceId());
        ad.setOnAdClickListener(new Ad.OnAdClickListener() {
            @Override
            public void onClicked(Ad ad2) {
                onAdClick(ad2);
            }
        });
        // notifyListener reads the listener only when it runs, so if destroy happens before a
        // posted task runs, nobody is notified.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            notifyListener(ad);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyListener(ad);
                }
            });
        }
    }

    private void notifyListener(Ad ad) {
        if (listener != null) {
            listener.onAdLoadSuccess(ad);
        }
    }

    @Override
    public final void onAdLoadFail() {
        log("ad load back: fail");
        // The listener is copied before posting, so a destroy after this check cannot null it out
        // for the posted call.
        final LoaderListener target = listener;
        if (target != null && !isDestroyed()) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                target.onAdLoadFail();
            } else {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        target.onAdLoadFail();
                    }
                });
            }
        }
    }

    @Override
    public final void onAdClick(final Ad ad) {
        log("ad click(title: %s)", ad.getTitle());
        final LoaderListener target = listener;
        if (target != null && !isDestroyed()) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                target.onAdClick(ad);
            } else {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        target.onAdClick(ad);
                    }
                });
            }
        }
    }

    public final Context getContext() {
        return context;
    }

    protected CONFIG getConfig() {
        return config;
    }

    /**
     * Returns whatever ImageCacheManager gives back, or null when the source is empty or caching
     * yields nothing. sourceId only labels log lines.
     */
    protected String download(String source, String sourceId) {
        if (TextUtils.isEmpty(source)) {
            return null;
        }
        log("download %s: %s", sourceId, source);
        String cachedSource = ImageCacheManager.cacheImage(getContext(), source);
        if (TextUtils.isEmpty(cachedSource)) {
            log("%s download fail", sourceId);
            return null;
        }
        return cachedSource;
    }

    protected void log(String msg, Object... args) {
        AdUtils.log(AdUtils.getLogger("AdLoader"), config.getAdPosition() + ": "
                + config.getAdSourceId() + ": " + msg, args);
    }

    protected boolean isDestroyed() {
        return destroyed;
    }

    /**
     * 如果被标记为destroy，则回调列表中不会有AD返回给外部调用
     */
    public void destroy() {
        // Config and params are kept, so log and getConfig still work after destroy, while
        // getContext returns null from here on.
        destroyed = true;
        context = null;
        listener = null;
        log("ad load destroyed");
    }

}
