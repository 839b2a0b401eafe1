// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdLoader with the legacy native formats (app-install
// and content ads; not served as a jar): the members the project calls. loadAd fills a non-empty ad unit id with an
// app-install ad (or a content ad when only that format was asked for) and fails an empty one with
// ERROR_CODE_NO_FILL, on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

public class AdLoader {

    private final Context context;
    private final String adUnitId;
    private final NativeAppInstallAd.OnAppInstallAdLoadedListener appInstallListener;
    private final NativeContentAd.OnContentAdLoadedListener contentListener;
    private final AdListener adListener;

    private AdLoader(Builder builder) {
        this.context = builder.context;
        this.adUnitId = builder.adUnitId;
        this.appInstallListener = builder.appInstallListener;
        this.contentListener = builder.contentListener;
        this.adListener = builder.adListener;
    }

    /**
     * This stub ignores the request and fetches nothing; unlike the SDK, the outcome rests only on
     * the ad unit id and the listeners.
     */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(adUnitId) || (appInstallListener == null && contentListener == null)) {
                    if (adListener != null) {
                        adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                    }
                } else if (appInstallListener != null) {
                    // Asked for both formats, this stub always gives an app-install ad, where the
                    // SDK may serve either.
                    appInstallListener.onAppInstallAdLoaded(new NativeAppInstallAd(context, adUnitId, adListener));
                } else {
                    contentListener.onContentAdLoaded(new NativeContentAd(context, adUnitId, adListener));
                }
            }
        });
    }

    public static class Builder {
        private final Context context;
        private final String adUnitId;
        private NativeAppInstallAd.OnAppInstallAdLoadedListener appInstallListener;
        private NativeContentAd.OnContentAdLoadedListener contentListener;
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
            this.context = context;
            this.adUnitId = adUnitId;
        }

        public Builder forAppInstallAd(NativeAppInstallAd.OnAppInstallAdLoadedListener listener) {
            this.appInstallListener = listener;
            return this;
        }

        public Builder forContentAd(NativeContentAd.OnContentAdLoadedListener listener) {
            this.contentListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            this.adListener = listener;
            return this;
        }

        /**
         * Options are ignored here; the SDK applies them.
         */
        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
