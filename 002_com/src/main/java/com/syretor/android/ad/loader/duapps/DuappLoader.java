/*
 * Loads one native ad through the DU ads SDK and turns it into a DuappAd. loadAd checks that the
 * zone id is an integer placement, attaches a listener, and then either hands a cached SDK ad
 * straight to that listener or starts a network load. The listener builds the ad off the main
 * thread and downloads the icon and image the config asks for. Each of its paths ends with one
 * success or failure call, and clicks reported by the SDK are forwarded to the built ad.
 */
package com.syretor.android.ad.loader.duapps;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.TextUtils;

import com.syretor.android.ad.loader.BaseAdLoader;
import com.syretor.android.ad.loader.LoadParams;
import com.duapps.ad.AdError;
import com.duapps.ad.DuAdListener;
import com.duapps.ad.DuNativeAd;

public class DuappLoader extends BaseAdLoader<DuappConfigImpl> {

    public DuappLoader(Context context, DuappConfigImpl config, LoadParams params) {
        super(context, config, params);
    }

    @Override
    protected void loadAd(DuappConfigImpl config, LoadParams params) {
        // The placement id must be a decimal integer. "1234" parses, while an empty id or "abc"
        // fails the load here without touching the SDK.
        if (TextUtils.isEmpty(params.zoneId)) {
            log("ad load failed: zone id is empty");
            onAdLoadFail();
            return;
        }
        int placementId;
        try {
            placementId  = Integer.parseInt(params.zoneId);
        } catch (NumberFormatException e) {
            log("zone id format to integer fail(%s), exception: %s", params.zoneId, e.getMessage());
            onAdLoadFail();
            return;
        }
        DuNativeAd duNativeAd = new DuNativeAd(getContext(), placementId, 1);
        DuappLoadListener adLoadListener = new DuappLoadListener(this);
        // The listener is attached before either branch, so both a cached ad and a freshly loaded
        // one reach the same DuappLoadListener.
        duNativeAd.setMobulaAdListener(adLoadListener);
        // A cached ad is delivered synchronously through the listener's onAdLoaded, which skips
        // the network request.
        DuNativeAd nativeAd = duNativeAd.getCacheAd();
        if (nativeAd == null) {
            duNativeAd.load();
        } else {
            adLoadListener.onAdLoaded(nativeAd);
        }
    }

    /**
     * Keeps the ad item it builds so that later click callbacks can be forwarded to it; one
     * listener serves one load.
     */
    private class DuappLoadListener implements DuAdListener {

        private BaseAdLoader adLoader;
        /**
         * Stays null until the build runnable runs, so any click that arrives earlier is ignored.
         */
        private DuappAd adItem;

        DuappLoadListener(BaseAdLoader adLoader) {
            this.adLoader = adLoader;
            this.adItem = null;
        }

        @Override
        public void onAdLoaded(final DuNativeAd ad) {
            // A null ad is treated as an error with no ad and no message, which logs "empty" and
            // fails the load.
            if (ad == null) {
                onError(null, null);
            } else {
                buildAd(ad);
            }
        }

        /**
         * If the icon is required and its download gives an empty path, the SDK ad is destroyed
         * and the load fails. A missing image fails only a multi-ad load; a single-ad load
         * succeeds without an image path.
         */
        private void buildAd(final DuNativeAd nativeAd) {
            Runnable build = new Runnable() {
                @Override
                public void run() {
                    DuappConfigImpl config = getConfig();
                    adItem = new DuappAd(adLoader, nativeAd, isWeigh());
                    if (config.needLoadIcon()) {
                        String path = download(nativeAd.getIconUrl(), "icon");
                        if (TextUtils.isEmpty(path)) {
                            log("icon download fail(title: %s), skip", nativeAd.getTitle());
                            nativeAd.destory();
                            onAdLoadFail();
                            return;
                        }
                        adItem.setIconPath(path);
                    }
                    if (config.needLoadImage()) {
                        String path = download(nativeAd.getImageUrl(), "image");
                        if (TextUtils.isEmpty(path)) {
                            log("image download fail(title: %s), skip", nativeAd.getTitle());
                            if (!isSingleAdLoad()) {
                                nativeAd.destory();
                                onAdLoadFail();
                                return;
                            }
                        } else {
                            adItem.setImgPath(path);
                        }
                    }
                    onAdLoadSuccess(adItem);
                }
            };
            // On any thread other than the main looper the build runs inline, so that caller
            // blocks until the downloads finish.
            if (Looper.getMainLooper() == Looper.myLooper()) {
                //线程池运行，防止拖慢UI线程
                AsyncTask.execute(build);
            } else {
                build.run();
            }
        }

        @Override
        public void onError(DuNativeAd ad, AdError error) {
            // The SDK ad, when one is passed, is destroyed before the failure is reported.
            if (ad != null) {
                ad.destory();
            }
            log("onError: %s", error == null ? "empty" : error.getErrorMessage());
            onAdLoadFail();
        }

        @Override
        public void onClick(DuNativeAd ad) {
            if (adItem != null) {
                adItem.onClick();
            }
        }
    }

}
