/*
 * Starts background loading of ad content for ads whose packages are not installed and that
 * AdData.isPreloadable accepts, and prunes ad lists using load statuses kept by StatsManager. One
 * process-wide instance wraps the AdLoader singleton and hands every load the same StatsListener,
 * which forwards per-load reports to StatsReporter and saves the StatsEntry of each finished load
 * so getStats and filterAds can read it later.
 */
package com.duapps.ad.base;

import android.content.Context;

import com.duapps.ad.entity.AdData;
import com.duapps.ad.stats.StatsManager;
import com.duapps.ad.stats.StatsReporter;
import com.duapps.ad.util.CommonUtils;

import java.util.Iterator;
import java.util.List;

/**
 * 广告预加载
 * 
 */
public class AdPreloader {
    static final String TAG = AdPreloader.class.getSimpleName();
    private static AdPreloader instance;

    /**
     * Creation is locked on the class so concurrent first calls build one instance; only the
     * application context is kept, so the singleton does not hold the caller's Activity.
     */
    public static AdPreloader getInstance(Context context) {
        synchronized (AdPreloader.class) {
            if (null == instance) {
                instance = new AdPreloader(context.getApplicationContext());
            }
        }
        return instance;
    }

    private Context appContext;
    private AdLoader loader;

    private AdPreloader(Context context) {
        appContext = context;
        loader = AdLoader.getInstance(appContext);
    }

    private AdLoader.Listener listener = new StatsListener();

    /**
     * Installed packages are skipped before the preload check; a null list throws
     * NullPointerException, and the result is true whatever happens.
     */
    public boolean preload(List<AdData> ads) {
        for (AdData ad : ads) {
            if (CommonUtils.isPackageInstalled(appContext, ad.pkgName)) {
                continue;
            }

            if (AdData.isPreloadable(appContext, ad)) {
                loader.load(ad, ad.adUrl, listener);
            }
        }
        return true;
    }

    /**
     * Edits the given list in place and returns that same list; ads that fail isPreloadable are
     * kept untouched.
     */
    public static <T extends AdData> List<T> filterAds(Context context, List<T> ads) {
        StatsManager stats = StatsManager.getInstance(context);
        Iterator<T> iter = ads.iterator();
        while (iter.hasNext()) {
            AdData ad = iter.next();
            if (!AdData.isPreloadable(context, ad)) {
                continue;
            }

            // status 2 drops the ad from the list
            int status = stats.getStatus(ad.adUrl);
            if (status == 2) {
                iter.remove();
            }
        }
        return ads;
    }

    public StatsEntry getStats(String id) {
        return StatsManager.getInstance(appContext).getStats(id);
    }

    private class StatsListener implements AdLoader.Listener {

        @Override
        public void reportStats(AdData data, int type, int status, long time) {
            StatsReporter.report(appContext, data, type, status, time);
        }

        @Override
        public void onLoadFinished(AdData data, StatsEntry stats) {
            StatsManager manager = StatsManager.getInstance(appContext);
            manager.saveStats(stats);
        }

        @Override
        public void onLoadFailed(AdData data, StatsEntry stats) {
            // no implementation
        }
    }
}
