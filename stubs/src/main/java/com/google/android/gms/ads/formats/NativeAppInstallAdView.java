// Stand-in for Google Mobile Ads' com.google.android.gms.ads.formats.NativeAppInstallAdView (not served as a jar):
// the members the project calls.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.view.View;

public class NativeAppInstallAdView extends NativeAdView {

    public NativeAppInstallAdView(Context context) {
        super(context);
    }

    public void setHeadlineView(View view) {
        addAssetView(view);
    }

    public void setBodyView(View view) {
        addAssetView(view);
    }

    public void setCallToActionView(View view) {
        addAssetView(view);
    }

    public void setImageView(View view) {
        addAssetView(view);
    }

    public void setIconView(View view) {
        addAssetView(view);
    }

    public void setNativeAd(NativeAd ad) {
        register(ad);
    }
}
