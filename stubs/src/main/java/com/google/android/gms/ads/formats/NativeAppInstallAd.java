// Stand-in for Google Mobile Ads' com.google.android.gms.ads.formats.NativeAppInstallAd (not served as a jar): the
// members the project calls.
package com.google.android.gms.ads.formats;

import android.content.Context;

import com.google.android.gms.ads.AdListener;

import java.util.Collections;
import java.util.List;

public class NativeAppInstallAd extends NativeAd {

    public interface OnAppInstallAdLoadedListener {
        void onAppInstallAdLoaded(NativeAppInstallAd ad);
    }

    private final String adUnitId;
    private final Image icon;
    private final List<Image> images;

    public NativeAppInstallAd(Context context, String adUnitId, AdListener adListener) {
        super(adListener);
        this.adUnitId = adUnitId;
        this.icon = image(context, "icon.png");
        this.images = Collections.singletonList(image(context, "image.png"));
    }

    /**
     * Texts and art here come from the ad unit id and bundled files, not from the advertiser as in
     * the SDK.
     */
    public CharSequence getHeadline() {
        return "AdMob app " + adUnitId;
    }

    public CharSequence getBody() {
        return "AdMob app-install ad for unit " + adUnitId;
    }

    public CharSequence getCallToAction() {
        return "Install";
    }

    public Image getIcon() {
        return icon;
    }

    public List<Image> getImages() {
        return images;
    }
}
