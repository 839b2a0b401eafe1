// Stand-in for Google Mobile Ads' com.google.android.gms.ads.formats.NativeContentAd (not served as a jar): the
// members the project calls.
package com.google.android.gms.ads.formats;

import android.content.Context;

import com.google.android.gms.ads.AdListener;

import java.util.Collections;
import java.util.List;

public class NativeContentAd extends NativeAd {

    public interface OnContentAdLoadedListener {
        void onContentAdLoaded(NativeContentAd ad);
    }

    private final String adUnitId;
    private final List<Image> images;

    public NativeContentAd(Context context, String adUnitId, AdListener adListener) {
        super(adListener);
        this.adUnitId = adUnitId;
        this.images = Collections.singletonList(image(context, "image.png"));
    }

    /**
     * Texts here are fixed or built from the ad unit id; the SDK gives the advertiser's.
     */
    public CharSequence getHeadline() {
        return "AdMob content " + adUnitId;
    }

    public CharSequence getBody() {
        return "AdMob content ad for unit " + adUnitId;
    }

    public CharSequence getCallToAction() {
        return "Open";
    }

    public List<Image> getImages() {
        return images;
    }
}
