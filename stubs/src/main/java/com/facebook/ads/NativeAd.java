// Stand-in for Facebook Audience Network's com.facebook.ads.NativeAd (4.x API; not served as a jar): the members the
// project calls. loadAd fills a non-empty placement id and fails an empty one, on the main looper; the views given
// to registerViewForInteraction report clicks to the AdListener.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NativeAd implements Ad {

    public static class Image {
        private final String url;
        private final String art;

        Image(String url, String art) {
            this.url = url;
            this.art = art;
        }

        public String getUrl() {
            return url;
        }
    }

    public static class Rating {
        private final double value;

        Rating(double value) {
            this.value = value;
        }

        public double getValue() {
            return value;
        }
    }

    private final String placementId;
    private AdListener adListener;
    private boolean loaded;
    private final List<View> registeredViews = new ArrayList<>();

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener == null) {
                    return;
                }
                if (TextUtils.isEmpty(placementId)) {
                    adListener.onError(NativeAd.this, new AdError(AdError.NO_FILL_ERROR_CODE, "No Fill"));
                } else {
                    loaded = true;
                    adListener.onAdLoaded(NativeAd.this);
                }
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public String getId() {
        return placementId;
    }

    public String getAdTitle() {
        return loaded ? "Audience Network ad " + placementId : null;
    }

    public String getAdBody() {
        return loaded ? "Audience Network ad for placement " + placementId : null;
    }

    public String getAdCallToAction() {
        return loaded ? "Install Now" : null;
    }

    public String getAdSocialContext() {
        return loaded ? "Audience Network" : null;
    }

    /**
     * The stand-in's ads carry no rating.
     */
    public Rating getAdStarRating() {
        return null;
    }

    public Image getAdIcon() {
        return loaded ? new Image("", "icon.png") : null;
    }

    public Image getAdCoverImage() {
        return loaded ? new Image("", "image.png") : null;
    }

    /**
     * The real SDK fetches the image from its servers into the view; the stand-in shows its own art.
     */
    public static void downloadAndDisplayImage(Image image, ImageView imageView) {
        imageView.setImageBitmap(art(image.art));
    }

    /** the stand-in art of stub-art/: icon.png (an orange circle), image.png (a purple cover) */
    static Bitmap art(String name) {
        return BitmapFactory.decodeStream(NativeAd.class.getResourceAsStream("/stub-art/" + name));
    }

    public void registerViewForInteraction(View view) {
        registerViewForInteraction(view, Collections.singletonList(view));
    }

    public void registerViewForInteraction(View view, List<View> clickableViews) {
        unregisterView();
        registeredViews.addAll(clickableViews);
        for (View clickable : registeredViews) {
            clickable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (adListener != null) {
                        adListener.onAdClicked(NativeAd.this);
                    }
                }
            });
        }
    }

    public void unregisterView() {
        for (View view : registeredViews) {
            view.setOnClickListener(null);
        }
        registeredViews.clear();
    }

    @Override
    public void destroy() {
        unregisterView();
        adListener = null;
        loaded = false;
    }
}
