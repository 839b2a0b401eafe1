// Stand-in for Facebook Audience Network's com.facebook.ads.MediaView (not served as a jar): the members the project
// calls. It holds the native ad whose media it would play.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {

    private NativeAd nativeAd;

    public MediaView(Context context) {
        super(context);
    }

    public void setNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }
}
