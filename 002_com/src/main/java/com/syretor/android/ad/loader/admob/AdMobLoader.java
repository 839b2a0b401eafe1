/*
 * Requests one AdMob native ad for the zone id in the load parameters and reports the outcome
 * through the base loader's success and failure callbacks. A single listener object is registered
 * for both app-install and content formats and also as the general ad listener, so whichever
 * format arrives is wrapped in an AdMobAd. SDK load errors become failures, and an opened ad is
 * passed on as a click on the wrapped ad.
 */
package com.syretor.android.ad.loader.admob;

import android.content.Context;
import android.text.TextUtils;

import com.syretor.android.ad.loader.BaseAdLoader;
import com.syretor.android.ad.loader.LoadParams;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

/**
 * load AdMob ad
 */
public class AdMobLoader extends BaseAdLoader<AdmobConfigImpl> {

    public AdMobLoader(Context context, AdmobConfigImpl adConfig, LoadParams loadParams) {
        super(context, adConfig, loadParams);
    }

    @Override
    protected void loadAd(AdmobConfigImpl adConfig, LoadParams loadParams) {
        // A null or empty zone id fails at once without contacting the SDK.
        if (TextUtils.isEmpty(loadParams.zoneId)) {
            log("ad load failed: zone id is empty");
            onAdLoadFail();
            return;
        }

        AdLoader.Builder builder = new AdLoader.Builder(getContext(), loadParams.zoneId);
        AdMobLoadListener loadListener = new AdMobLoadListener(this);

        // register ad load listeners
        builder.forAppInstallAd(loadListener);
        builder.forContentAd(loadListener);
        builder.withAdListener(loadListener);

        // Default native options, with no custom settings applied.
        NativeAdOptions options = new NativeAdOptions.Builder().build();
        builder.withNativeAdOptions(options);

        AdLoader adLoader = builder.build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * One instance is created per load. It keeps the wrapped ad so that a later onAdOpened can
     * report the click on it.
     */
    private class AdMobLoadListener extends AdListener
            implements NativeAppInstallAd.OnAppInstallAdLoadedListener, NativeContentAd.OnContentAdLoadedListener {

        private AdMobAd loadedAd;
        private BaseAdLoader loader;

        AdMobLoadListener(BaseAdLoader loader) {
            this.loader = loader;
            this.loadedAd = null;
        }

        @Override
        public void onAppInstallAdLoaded(NativeAppInstallAd ad) {
            // A null ad from the SDK leaves loadedAd null, which notifyResult reports as a
            // failure.
            loadedAd = (ad == null) ? null : new AdMobAd(loader, ad, isWeigh());
            notifyResult();
        }

        @Override
        public void onContentAdLoaded(NativeContentAd ad) {
            loadedAd = (ad == null) ? null : new AdMobAd(loader, ad, isWeigh());
            notifyResult();
        }

        private void notifyResult() {
            if (loadedAd == null) {
                onAdLoadFail();
            } else {
                onAdLoadSuccess(loadedAd);
            }
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            log("ad load failed: errorCode=%d", errorCode);
            // The error code is only logged; every SDK failure reaches the same onAdLoadFail.
            AdMobLoader.this.onAdLoadFail();
        }

        @Override
        public void onAdOpened() {
            // An open that arrives before any ad was wrapped is ignored.
            if (loadedAd != null) {
                loadedAd.onClick();
            }
        }
    }
}
