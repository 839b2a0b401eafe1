// Stand-in for Google Mobile Ads' com.google.android.gms.ads.formats.NativeAdView (not served as a jar): the base of
// the two ad views. setNativeAd makes the asset views set before it clickable for that ad.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public abstract class NativeAdView extends FrameLayout {

    private final List<View> assetViews = new ArrayList<>();

    NativeAdView(Context context) {
        super(context);
    }

    void addAssetView(View view) {
        assetViews.add(view);
    }

    void register(final NativeAd ad) {
        for (View view : assetViews) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ad.performClick(null);
                }
            });
        }
    }
}
