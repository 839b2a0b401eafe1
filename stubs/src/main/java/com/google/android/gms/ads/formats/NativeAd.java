// Stand-in for Google Mobile Ads' com.google.android.gms.ads.formats.NativeAd (legacy native formats; not served as
// a jar): the members the project calls. A click on a registered asset view reaches AdListener.onAdOpened.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.google.android.gms.ads.AdListener;

public abstract class NativeAd {

    public abstract static class Image {
        public abstract Drawable getDrawable();
    }

    private AdListener adListener;

    NativeAd(AdListener adListener) {
        this.adListener = adListener;
    }

    public void performClick(Bundle clickData) {
        if (adListener != null) {
            adListener.onAdOpened();
        }
    }

    public void destroy() {
        adListener = null;
    }

    /** the stand-in art of stub-art/: icon.png (128 x 128, an orange circle), image.png (1200 x 627, purple) */
    static Image image(final Context context, String art) {
        final Bitmap bitmap = BitmapFactory.decodeStream(NativeAd.class.getResourceAsStream("/stub-art/" + art));
        return new Image() {
            @Override
            public Drawable getDrawable() {
                return new BitmapDrawable(context.getResources(), bitmap);
            }
        };
    }
}
