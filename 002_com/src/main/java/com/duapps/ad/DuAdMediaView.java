package com.duapps.ad;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.duapps.ad.entity.base.NativeAdData;
import com.facebook.ads.MediaView;
import com.facebook.ads.MediaViewListener;
import com.facebook.ads.NativeAd;

/**
 * <p>
 * DuAdMediaView is a view that displays video or image of ad
 * </p>
 * <p>DuAdMediaView currently supports:
 * <ul>
 * <li>{@link com.facebook.ads.MediaView} supports Audience Network</li>
 * </ul>
 * </p>
 */
public class DuAdMediaView extends RelativeLayout {
    private boolean autoPlay;
    private MediaViewEventListener listener;
    private MediaView mediaView;

    public DuAdMediaView(Context context) {
        super(context);
    }

    public DuAdMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Bind ad data with entity NativeAdData
     */
    public void setNativeAd(NativeAdData data) {
        bindAd(data);
    }

    /**
     * Bind ad data with entity DuNativeAd
     */
    public void setNativeAd(DuNativeAd nativeAd) {
        if(nativeAd == null){
            setVisibility(GONE);
            return ;
        }
        bindAd(nativeAd.getAdData());
    }

    /**
     * Returns whether this view will start playing videos automatically when its visible on screen
     *
     * @return autoPlay
     */
    @Deprecated
    public boolean isAutoPlay() {
        return autoPlay;
    }

    /**
     * Set media view event listener
     *
     * @param listener A listener will be notified when media view event happens
     */
    public void setListener(MediaViewEventListener listener) {
        this.listener = listener;
    }

    /**
     * Displays your creative and starts playing videos automatically when its visible on screen
     *
     * @param autoPlay Whether show video creatives
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;

        if (mediaView != null) {
            mediaView.setAutoplay(autoPlay);
        }
    }

    /**
     * Missing data or ad objects hide the view. Non-Facebook types return without hiding it and
     * without touching an existing media view.
     */
    private void bindAd(NativeAdData data) {
        if (data == null) {
            setVisibility(GONE);
            return;
        }

        Object nativeAd = data.getNativeAd();
        if (nativeAd == null) {
            setVisibility(GONE);
            return;
        }

        // A previously bound media view keeps its old ad when the new data is of another channel.
        if (data.getAdType() != NativeAdData.CHANNEL_TYPE_FACEBOOK) {
            return;
        }

        final NativeAd fbNativeAd = (NativeAd) nativeAd;

        // The inner MediaView is created once and reused on every rebind. The autoPlay value set
        // before the first bind is applied here; later changes go through setAutoPlay.
        if (mediaView == null) {
            mediaView = new MediaView(getContext());
            mediaView.setAutoplay(autoPlay);
            // Not focusable or clickable, so the inner view does not consume focus or clicks.
            mediaView.setFocusable(false);
            mediaView.setClickable(false);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            addView(mediaView, params);
        }
        mediaView.setNativeAd(fbNativeAd);
        // A new wrapper replaces the previous one on each bind. It reads the listener field when
        // an event fires, so a listener set after binding still receives events, and a null
        // listener drops them.
        mediaView.setListener(new MediaViewListener() {
            @Override
            public void onVolumeChange(MediaView mediaView, float volume) {
                if (listener != null) {
                    listener.onVolumeChanged(DuAdMediaView.this, volume);
                }
            }

            @Override
            public void onPause(MediaView mediaView) {
                if (listener != null) {
                    listener.onPause(DuAdMediaView.this);
                }
            }

            @Override
            public void onPlay(MediaView mediaView) {
                if (listener != null) {
                    listener.onPlay(DuAdMediaView.this);
                }
            }

            @Override
            public void onFullscreenBackground(MediaView mediaView) {
                if (listener != null) {
                    listener.onFullscreenBackground(DuAdMediaView.this);
                }
            }

            @Override
            public void onFullscreenForeground(MediaView mediaView) {
                if (listener != null) {
                    listener.onFullscreenForeground(DuAdMediaView.this);
                }
            }

            @Override
            public void onExitFullscreen(MediaView mediaView) {
                if (listener != null) {
                    listener.onExitFullscreen(DuAdMediaView.this);
                }
            }

            @Override
            public void onEnterFullscreen(MediaView mediaView) {
                if (listener != null) {
                    listener.onEnterFullscreen(DuAdMediaView.this);
                }
            }

            @Override
            public void onComplete(MediaView mediaView) {
                if (listener != null) {
                    listener.onComplete(DuAdMediaView.this);
                }
            }
        });
    }
}
