/*
 * Requests one native ad from the com.facebook.ads SDK, using the zone id as the placement. A
 * listener reports the outcome: on success it wraps the NativeAd in a FacebookAd, on failure it
 * destroys any ad it was given, and it forwards clicks to the wrapped ad.
 */
package com.syretor.android.ad.loader.facebook;

import android.content.Context;
import android.text.TextUtils;

import com.syretor.android.ad.loader.BaseAdLoader;
import com.syretor.android.ad.loader.LoadParams;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;

public class FacebookLoader extends BaseAdLoader<FacebookConfigImpl> {

    public FacebookLoader(Context context, FacebookConfigImpl config, LoadParams params) {
        super(context, config, params);
    }

    @Override
    protected void loadAd(FacebookConfigImpl config, LoadParams params) {
        if (TextUtils.isEmpty(params.zoneId)) {
            log("ad load failed: zone id is empty");
            onAdLoadFail();
            return;
        }
        // The listener is set before loadAd so that the load's result is delivered to it. Unlike
        // the DU loader, nothing is downloaded here, because FacebookAd displays its images
        // through the SDK.
        NativeAd nativeAd = new NativeAd(getContext(), params.zoneId);
        nativeAd.setAdListener(new FacebookLoadListener(this));
        nativeAd.loadAd();
    }

    private class FacebookLoadListener implements AdListener {

        private BaseAdLoader adLoader;
        private FacebookAd adItem;

        FacebookLoadListener(BaseAdLoader adLoader) {
            this.adLoader = adLoader;
            this.adItem = null;
        }

        @Override
        public void onAdLoaded(Ad ad) {
            // Only a NativeAd can be wrapped. Any other Ad type, or a null ad, ends in failure,
            // and a non-null ad is destroyed first.
            if (ad instanceof NativeAd) {
                adItem = new FacebookAd(adLoader, (NativeAd) ad, isWeigh());
                onAdLoadSuccess(adItem);
            } else {
                if (ad != null) {
                    ad.destroy();
                }
                log("ad load completed: ad is not instanceof NativeAd");
                onAdLoadFail();
            }
        }

        @Override
        public void onError(Ad ad, AdError error) {
            if (ad != null) {
                ad.destroy();
            }
            log("onError: %s", error == null ? "empty" : error.getErrorMessage());
            onAdLoadFail();
        }

        @Override
        public void onAdClicked(Ad ad) {
            // Clicks that arrive before a successful load have no item to forward to and are
            // dropped.
            if (adItem != null) {
                adItem.onClick();
            }
        }
    }

}
