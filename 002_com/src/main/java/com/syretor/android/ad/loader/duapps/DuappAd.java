/*
 * Wraps a loaded DuNativeAd as an Ad. Title, description and call-to-action are read live from the
 * SDK object, while the loader sets icon and image paths on the base class. Views are registered
 * with and unregistered from the native ad, SDK exceptions are printed rather than thrown, and
 * onDestroy releases the native ad once.
 */
package com.syretor.android.ad.loader.duapps;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.syretor.android.ad.Ad;
import com.syretor.android.ad.loader.BaseAdLoader;
import com.duapps.ad.DuAdChoicesView;
import com.duapps.ad.DuNativeAd;

import java.util.List;

public class DuappAd extends Ad {

    private DuNativeAd nativeAd;

    DuappAd(BaseAdLoader adLoader, DuNativeAd nativeAd, boolean isWeigh) {
        super(adLoader, isWeigh);
        this.nativeAd = nativeAd;
    }

    @Override
    public String getTitle() {
        return nativeAd.getTitle();
    }

    @Override
    public String getDescription() {
        return nativeAd.getShortDesc();
    }

    @Override
    public String getCallToAction() {
        return nativeAd.getCallToAction();
    }

    /**
     * Clears the layout first so that calling this again replaces the choices view instead of
     * stacking a second one; it always returns true.
     */
    @Override
    public boolean displayAdChoicesIcon(Context context, FrameLayout adChoicesLayout) {
        adChoicesLayout.removeAllViews();
        DuAdChoicesView adChoicesView = new DuAdChoicesView(context, nativeAd, true);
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
     * A null or empty clickable list falls back to registering the whole view.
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
     * The native ad is nulled after it is destroyed, so a repeated onDestroy skips the SDK call
     * and only repeats the base cleanup.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (nativeAd != null) {
            try {
                nativeAd.destory();
            } catch (Exception e) {
                e.printStackTrace();
            }
            nativeAd = null;
        }
    }
}
