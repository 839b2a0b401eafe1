/*
 * Wraps one loaded AdMob native ad, either an app-install ad or a content ad, behind the common Ad
 * interface. Each constructor sets only one of the two fields. Every getter and display method
 * checks the app-install ad first, then the content ad, and falls back to null, "GO" or a hidden
 * view when neither the ad nor the asset is present. registerView binds the ad to the matching SDK
 * container and removes click listeners from views outside the clickable list. onDestroy releases
 * the SDK ad and clears both fields, after which the getters behave as if no ad was loaded.
 */
package com.syretor.android.ad.loader.admob;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.syretor.android.ad.Ad;
import com.syretor.android.ad.loader.BaseAdLoader;
import com.syretor.android.ad.util.AdUtils;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;

import java.util.List;

public class AdMobAd extends Ad {

    /**
     * Set only by the first constructor. It is null for content ads and after onDestroy.
     */
    private NativeAppInstallAd appInstallAd;
    private NativeContentAd contentAd;

    /**
     * Package-private, so only code in this package, such as the loader's listener, can create
     * instances.
     */
    AdMobAd(BaseAdLoader loader, NativeAppInstallAd ad, boolean isWeigh) {
        super(loader, isWeigh);
        this.appInstallAd = ad;
    }

    AdMobAd(BaseAdLoader loader, NativeContentAd ad, boolean isWeigh) {
        super(loader, isWeigh);
        this.contentAd = ad;
    }

    public boolean isAppAd() {
        return (appInstallAd != null);
    }

    public boolean isContentAd() {
        return (contentAd != null);
    }

    @Override
    public String getTitle() {
        CharSequence text = null;
        if (appInstallAd != null) {
            text = appInstallAd.getHeadline();
        } else if (contentAd != null) {
            text = contentAd.getHeadline();
        }
        return (text == null) ? null : text.toString();
    }

    @Override
    public String getDescription() {
        CharSequence text = null;
        if (appInstallAd != null) {
            text = appInstallAd.getBody();
        } else if (contentAd != null) {
            text = contentAd.getBody();
        }
        return (text == null) ? null : text.toString();
    }

    @Override
    public String getCallToAction() {
        CharSequence text = null;
        if (appInstallAd != null) {
            text = appInstallAd.getCallToAction();
        } else if (contentAd != null) {
            text = contentAd.getCallToAction();
        }
        // TextUtils.isEmpty treats both null and "" as empty, so a missing or blank call to action
        // shows "GO".
        return TextUtils.isEmpty(text) ? "GO" : text.toString();
    }

    @Override
    public boolean displayIcon(ImageView imageView) {
        Bitmap bitmap = null;
        if (appInstallAd != null) {
            NativeAd.Image image = appInstallAd.getIcon();
            if (image != null) {
                bitmap = AdUtils.drawableToBitmap(image.getDrawable());
            }
        } else if (contentAd != null) {
            // Only the first image is used. A null or empty list leaves bitmap null, and the view
            // is cleared below.
            List<NativeAd.Image> images = contentAd.getImages();
            if (images != null && !images.isEmpty()) {
                NativeAd.Image image = images.get(0);
                if (image != null) {
                    bitmap = AdUtils.drawableToBitmap(image.getDrawable());
                    // Content ads have no icon, so a square from the first image is used
                    int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
                    // For a 1200x627 image, size is 627, so resizeBitmap is asked for 627 by 627.
                    bitmap = AdUtils.resizeBitmap(bitmap, size, size);
                }
            }
        }

        // With no usable icon, any bitmap left in the view is cleared, and false tells the caller
        // no icon is shown.
        if (bitmap == null) {
            imageView.setImageBitmap(null);
            // The view is hidden only while isVisible() reports true; otherwise its visibility is
            // left as it was.
            if (isVisible()) {
                imageView.setVisibility(View.GONE);
            }
            return false;
        }
        imageView.setImageBitmap(bitmap);
        imageView.setVisibility(View.VISIBLE);
        return true;
    }

    @Override
    public boolean displayIcon(ImageView imageView, float widthRatio) {
        return displayIcon(imageView);
    }

    @Override
    public boolean displayImage(ImageView imageView) {
        // Both formats use the first image in their list as the main image.
        List<NativeAd.Image> images = null;
        if (appInstallAd != null) {
            images = appInstallAd.getImages();
        } else if (contentAd != null) {
            images = contentAd.getImages();
        }

        if (images == null || images.isEmpty()) {
            imageView.setImageDrawable(null);
            if (isVisible()) {
                imageView.setVisibility(View.GONE);
            }
            return false;
        }

        // Unlike displayIcon, the drawable is set directly, with no bitmap conversion or square
        // crop.
        imageView.setImageDrawable(images.get(0).getDrawable());
        imageView.setVisibility(View.VISIBLE);
        return true;
    }

    @Override
    public boolean displayAdChoicesIcon(Context context, FrameLayout iconCoverView) {
        // The cover container is emptied, and false reports that this ad supplies no AdChoices
        // icon.
        iconCoverView.removeAllViews();
        return false;
    }

    @Override
    public void registerView(View adContainerView, List<View> clickableViews) {
        // The ad is bound only when the container's SDK view type matches the loaded format. A
        // mismatched container or a plain view gets no setNativeAd call.
        if (adContainerView instanceof NativeAppInstallAdView) {
            if (appInstallAd != null) {
                ((NativeAppInstallAdView) adContainerView).setNativeAd(appInstallAd);
            }
        } else if (adContainerView instanceof NativeContentAdView) {
            if (contentAd != null) {
                ((NativeContentAdView) adContainerView).setNativeAd(contentAd);
            }
        }

        // Without a clickable list, no listeners are cleared.
        if (clickableViews == null || clickableViews.isEmpty()) {
            return;
        }

        // Clear the click listeners of the views that are not clickable
        ViewGroup container = (ViewGroup) adContainerView;
        // The container must be a ViewGroup. Its last child is taken as the root whose subtree the
        // clearing leaves untouched.
        View rootView = container.getChildAt(container.getChildCount() - 1);
        clearClickListeners(adContainerView, clickableViews, rootView);
    }

    /**
     * Walks the tree depth first from view and sets a null click listener on each view not in
     * clickableViews, stopping at rootView without visiting it or its descendants. Example: a
     * container has children A, B and last child R, and only B is clickable. The container and A,
     * with A's children, lose their listeners. B keeps its own, but its children not in the list
     * lose theirs, and R's subtree is skipped.
     */
    private void clearClickListeners(View view, List<View> clickableViews, View rootView) {
        if (view == rootView) {
            return;
        }

        if (!clickableViews.contains(view)) {
            view.setOnClickListener(null);
        }

        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            int childCount = vg.getChildCount();
            for (int i = 0; i < childCount; i++) {
                clearClickListeners(vg.getChildAt(i), clickableViews, rootView);
            }
        }
    }

    @Override
    protected void unregisterViews() {}

    @Override
    public void onDestroy() {
        // The base class is torn down first. Then each SDK ad is destroyed and its field nulled,
        // so later getters return null or defaults and a second call does nothing to these fields.
        super.onDestroy();

        if (appInstallAd != null) {
            appInstallAd.destroy();
            appInstallAd = null;
        }
        if (contentAd != null) {
            contentAd.destroy();
            contentAd = null;
        }
    }
}
