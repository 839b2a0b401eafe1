// Stand-in for Facebook Audience Network's com.facebook.ads.MediaView (not served as a jar): the members the project
// calls. It holds the native ad whose media it would play, and shows the stand-in cover image.
package com.facebook.ads;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {

    private NativeAd nativeAd;
    private boolean autoplay;
    private MediaViewListener listener;

    public MediaView(Context context) {
        super(context);
    }

    /** The stand-in's media is the ad's cover image, its own art. */
    public void setNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
        setBackground(new BitmapDrawable(getResources(), NativeAd.art("image.png")));
    }

    public void setAutoplay(boolean autoplay) {
        this.autoplay = autoplay;
    }

    public void setListener(MediaViewListener listener) {
        this.listener = listener;
    }

    /**
     * With autoplay on, the media plays once the view is on a window; the stand-in has no media, so it reports
     * play and at once completion.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (autoplay && nativeAd != null && nativeAd.isAdLoaded() && listener != null) {
            listener.onPlay(this);
            listener.onComplete(this);
        }
    }
}
