// Stand-in for Google Mobile Ads' com.google.android.gms.ads.formats.NativeContentAdView (not served as a jar): the
// members the project calls.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.view.View;

public class NativeContentAdView extends NativeAdView {

    public NativeContentAdView(Context context) {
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

    public void setNativeAd(NativeAd ad) {
        register(ad);
    }
}
