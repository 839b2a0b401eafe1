/*
 * Wraps a loaded com.facebook.ads NativeAd as an Ad. Text getters read straight from the SDK
 * object. The icon, cover image and AdChoices view are shown by SDK helpers rather than from
 * downloaded file paths, so each display method only makes its target visible and returns true.
 * View registration delegates to the native ad with exceptions printed, and onDestroy releases the
 * native ad once.
 */
package com.syretor.android.ad.loader.facebook;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.syretor.android.ad.Ad;
import com.syretor.android.ad.loader.BaseAdLoader;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;

import java.util.List;

public class FacebookAd extends Ad {

    private NativeAd nativeAd;

    FacebookAd(BaseAdLoader adLoader, NativeAd nativeAd, boolean isWeigh) {
        super(adLoader, isWeigh);
        this.nativeAd = nativeAd;
    }

    @Override
    public String getTitle() {
        return nativeAd.getAdTitle();
    }

    @Override
    public String getDescription() {
        return nativeAd.getAdBody();
    }

    @Override
    public String getCallToAction() {
        return nativeAd.getAdCallToAction();
    }

    /**
     * Returns true without checking whether the ad has an icon; the SDK helper fetches the icon
     * and sets it on the view.
     */
    @Override
    public boolean displayIcon(ImageView iconView) {
        iconView.setVisibility(View.VISIBLE);
        NativeAd.downloadAndDisplayImage(nativeAd.getAdIcon(), iconView);
        return true;
    }

    /**
     * The radius is ignored, so the icon is shown exactly as in the single-argument version.
     */
    @Override
    public boolean displayIcon(ImageView iconView, float radius) {
        return displayIcon(iconView);
    }

    @Override
    public boolean displayImage(ImageView imgView) {
        imgView.setVisibility(View.VISIBLE);
        NativeAd.downloadAndDisplayImage(nativeAd.getAdCoverImage(), imgView);
        return true;
    }

    /**
     * Not an override: callers holding a MediaView use this instead, and the SDK view renders the
     * media from the native ad itself.
     */
    public boolean displayImage(MediaView mediaView) {
        mediaView.setVisibility(View.VISIBLE);
        mediaView.setNativeAd(nativeAd);
        return true;
    }

    /**
     * Removing old children first keeps a single choices view when this is called again for the
     * same layout.
     */
    @Override
    public boolean displayAdChoicesIcon(Context context, FrameLayout adChoicesLayout) {
        adChoicesLayout.removeAllViews();
        AdChoicesView adChoicesView = new AdChoicesView(context, nativeAd, true);
        adChoicesLayout.addView(adChoicesView);
        return true;
    }

    @Override
    public void registerView(View view) {
        try {
            nativeAd.registerViewForInteraction(view);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With a null or empty clickable list the whole view is registered, the same as
     * registerView(View).
     */
    @Override
    public void registerView(View view, List<View> clickableViews) {
        try {
            if (clickableViews != null && !clickableViews.isEmpty()) {
                nativeAd.registerViewForInteraction(view, clickableViews);
            } else {
                nativeAd.registerViewForInteraction(view);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void unregisterViews() {
        try {
            nativeAd.unregisterView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Base cleanup runs before the native ad is destroyed, and nulling the field makes a second
     * call skip the SDK destroy.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (nativeAd != null) {
            try {
                nativeAd.destroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
            nativeAd = null;
        }
    }
}
