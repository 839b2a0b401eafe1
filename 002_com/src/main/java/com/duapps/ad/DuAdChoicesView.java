package com.duapps.ad;

import android.content.Context;
import android.widget.RelativeLayout;

import com.duapps.ad.entity.base.NativeAdData;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;

/**
 * <p>
 * AdChoicesView is used to show AdChoices on the Ad. AdChoices allow users to provide negative feedback on ads.
 * </p>
 * <p>AdChoicesView currently supports:
 * <ul>
 * <li>{@link com.facebook.ads.AdChoicesView} supports Audience Network</li>
 * </ul>
 * </p>
 */
public class DuAdChoicesView extends RelativeLayout {
    private boolean choicesExpanded;

    /**
     * Creates DuAdChoicesView
     *
     * @param context   Context
     * @param nativeAd  Ad object
     */
    public DuAdChoicesView(Context context, DuNativeAd nativeAd) {
        this(context, nativeAd.getAdData(), false);
    }

    /**
     * Creates DuAdChoicesView
     *
     * @param context         Context
     * @param nativeAd        Ad object
     * @param choicesExpanded Whether should show expanded AdChoices
     */
    public DuAdChoicesView(Context context, DuNativeAd nativeAd, boolean choicesExpanded) {
        this(context, nativeAd.getAdData(), choicesExpanded);
    }

    public DuAdChoicesView(Context context, NativeAdData data) {
        this(context, data, false);
    }

    public DuAdChoicesView(Context context, NativeAdData data, boolean choicesExpanded) {
        super(context);
        this.choicesExpanded = choicesExpanded;
        bindAd(data);
    }

    /**
     * Only the Audience Network type gets a child view; other types leave this layout empty.
     */
    private void bindAd(NativeAdData data) {
        // Missing data hides the view entirely.
        if (data == null) {
            setVisibility(GONE);
            return;
        }

        Object nativeAd = data.getNativeAd();
        // Without an underlying ad object, the view keeps its current visibility and stays empty.
        if (nativeAd == null) {
            return;
        }

        switch (data.getAdType()) {
            case NativeAdData.CHANNEL_TYPE_FACEBOOK:
                // The cast relies on the channel type matching a Facebook NativeAd.
                NativeAd fbNativeAd = (NativeAd) nativeAd;
                AdChoicesView adChoicesView = new AdChoicesView(getContext(), fbNativeAd, choicesExpanded);
                addView(adChoicesView);
                break;
        }
    }
}
