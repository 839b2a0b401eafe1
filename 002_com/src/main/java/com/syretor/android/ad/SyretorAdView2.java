/*
 * FrameLayout that always wraps its content in a NativeContentAdView holding a
 * NativeAppInstallAdView, both built in the constructor. Its addView, removeView-family and
 * indexOfChild overrides act on the inner NativeAppInstallAdView, so added or inflated children
 * end up inside both wrappers. The display methods fill child views found by id from the current
 * Ad. For an AdMobAd they hand each view to the app-install or content wrapper according to
 * isAppAd. registerView registers the matching wrapper for AdMob ads and this layout for all
 * others. setAd only stores the ad and never restructures views. Images are sized to a 1.91:1
 * aspect.
 */
package com.syretor.android.ad;

import android.content.Context;
import android.os.Build;
import android.support.annotation.IdRes;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.syretor.android.ad.loader.admob.AdMobAd;
import com.syretor.android.ad.loader.facebook.FacebookAd;
import com.facebook.ads.MediaView;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAdView;

import java.util.List;

// 一般情况下建议使用SyretorAdView来集成Native Ad
// 子View会被放入内嵌的NativeContentAdView/NativeAppInstallAdView容器中，
// 因为Admob Ad 只能被包在NativeAppInstallAdView
// 或者NativeContentAdView中
@Deprecated
public class SyretorAdView2 extends FrameLayout {

    /**
     * Inner wrapper. All child overrides act on it, and it is registered for AdMob app-install
     * ads.
     */
    private NativeAppInstallAdView appInstallAdView;
    /**
     * Outer wrapper, child 0 of this layout, registered for AdMob ads that are not app ads.
     */
    private NativeContentAdView contentAdView;
    /**
     * Keeps the wrappers from being built twice.
     */
    private boolean initialized;

    public SyretorAdView2(Context context) {
        super(context);
        initViews(context);
    }

    public SyretorAdView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public SyretorAdView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Has to run before any addView, because the overrides dereference appInstallAdView.
     * super.addView is used for the outer wrapper because the overridden addView would send it
     * into the still-null inner wrapper.
     */
    private void initViews(Context context) {
        if (initialized) {
            return;
        }
        initialized = true;

        contentAdView = new NativeContentAdView(context);
        super.addView(contentAdView, 0, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        appInstallAdView = new NativeAppInstallAdView(context);
        // contentAdView uses the plain ViewGroup addView, so the inner wrapper nests directly
        // inside the outer one.
        contentAdView.addView(appInstallAdView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // 其余的子View移入appInstallAdView: 总是取第1个, 移走后后面的前移
        int childCount = super.getChildCount();
        // Each pass takes the child at index 1, so order is kept. With three children (the wrapper
        // plus two views) the loop runs twice. super methods are needed here because the overrides
        // act on appInstallAdView.
        for (int i = 1; i < childCount; i++) {
            View child = super.getChildAt(1);
            super.removeViews(1, 1);
            appInstallAdView.addView(child);
        }
    }

    /**
     * Each addView overload goes to the inner wrapper, so index and params refer to its children,
     * not to this layout's.
     */
    @Override
    public void addView(View child) {
        appInstallAdView.addView(child);
    }

    @Override
    public void addView(View child, int index) {
        appInstallAdView.addView(child, index);
    }

    @Override
    public void addView(View child, int width, int height) {
        appInstallAdView.addView(child, width, height);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        appInstallAdView.addView(child, params);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        appInstallAdView.addView(child, index, params);
    }

    /**
     * The remove overrides also act on the inner wrapper, so the two wrappers themselves stay
     * attached to this layout.
     */
    @Override
    public void removeAllViews() {
        appInstallAdView.removeAllViews();
    }

    @Override
    public void removeView(View view) {
        appInstallAdView.removeView(view);
    }

    @Override
    public void removeViewInLayout(View view) {
        appInstallAdView.removeViewInLayout(view);
    }

    @Override
    public void removeViewsInLayout(int start, int count) {
        appInstallAdView.removeViewsInLayout(start, count);
    }

    @Override
    public void removeViewAt(int index) {
        appInstallAdView.removeViewAt(index);
    }

    @Override
    public void removeViews(int start, int count) {
        appInstallAdView.removeViews(start, count);
    }

    @Override
    public void removeAllViewsInLayout() {
        appInstallAdView.removeAllViewsInLayout();
    }

    /**
     * These indices match the addView and removeViewAt overrides. getChildAt and getChildCount are
     * not overridden and still see only this layout's own child, the outer wrapper.
     */
    @Override
    public int indexOfChild(View child) {
        return appInstallAdView.indexOfChild(child);
    }

    /**
     * Current ad. Every display, register and show method dereferences it, so setAd has to come
     * first.
     */
    private Ad ad;
    /**
     * Image width in px. Zero or less means the view's own width is used.
     */
    private int imageWidth;

    public void setAd(Ad ad) {
        // Only the reference is stored, because the wrappers built in the constructor serve every
        // ad type.
        this.ad = ad;
    }

    /**
     * 设置显示大图的宽度，高度按 1.91:1 计算
     *
     * 如果不设置(<=0)，将采用View自身的宽度
     *
     * @param width px
     */
    public void setImageWidth(int width) {
        this.imageWidth = width;
    }

    public Ad getAd() {
        return ad;
    }

    /**
     * 调整自动隐藏空文本
     */
    public void setHarshMode(boolean visible) {
        // Read by the display methods through ad.isVisible(): when it is true, a view whose field
        // is empty is set GONE; otherwise its visibility is left alone.
        ad.setVisible(visible);
    }

    /**
     * @param id ad标题(ad.getTitle())控件的id，控件类型: TextView
     *
     * 注意: "Harsh"模式下，标题为空时控件会被隐藏
     */
    public void displayTitle(@IdRes int id) {
        // findViewById searches through both wrappers to reach the bound view.
        TextView titleView = (TextView) findViewById(id);
        if (TextUtils.isEmpty(ad.getTitle())) {
            // 不显示视图在，"Harsh"模式下
            if (ad.isVisible()) {
                titleView.setVisibility(GONE);
            }
        } else {
            titleView.setText(ad.getTitle());
            titleView.setVisibility(VISIBLE);

            // Only AdMob ads hand views to a wrapper. isAppAd picks the inner one, and any other
            // AdMob ad goes to the content wrapper.
            if (ad instanceof AdMobAd) {
                if (((AdMobAd) ad).isAppAd()) {
                    appInstallAdView.setHeadlineView(titleView);
                } else {
                    contentAdView.setHeadlineView(titleView);
                }
            }
        }
    }

    /**
     * @param id ad描述(ad.getDescription())控件的id，控件类型: TextView
     *
     * 注意: "Harsh"模式下，描述为空时控件会被隐藏
     */
    public void displayDescription(@IdRes int id) {
        TextView descriptionView = (TextView) findViewById(id);
        if (TextUtils.isEmpty(ad.getDescription())) {
            // 不显示视图在，"Harsh"模式下
            if (ad.isVisible()) {
                descriptionView.setVisibility(GONE);
            }
        } else {
            descriptionView.setText(ad.getDescription());
            descriptionView.setVisibility(VISIBLE);
            // Same wrapper choice as for the title.
            if (ad instanceof AdMobAd) {
                if (((AdMobAd) ad).isAppAd()) {
                    appInstallAdView.setBodyView(descriptionView);
                } else {
                    contentAdView.setBodyView(descriptionView);
                }
            }
        }
    }

    /**
     * @param id ad点击文本(ad.getCallToAction())控件的id，控件类型: TextView
     *
     * 注意: "Harsh"模式下，点击文本为空时控件会被隐藏
     */
    public void displayCallToAction(@IdRes int id) {
        TextView ctaView = (TextView) findViewById(id);
        if (TextUtils.isEmpty(ad.getCallToAction())) {
            // 不显示视图在，"Harsh"模式下
            if (ad.isVisible()) {
                ctaView.setVisibility(GONE);
            }
        } else {
            ctaView.setText(ad.getCallToAction());
            ctaView.setVisibility(VISIBLE);
            // Same wrapper choice as for the title.
            if (ad instanceof AdMobAd) {
                if (((AdMobAd) ad).isAppAd()) {
                    appInstallAdView.setCallToActionView(ctaView);
                } else {
                    contentAdView.setCallToActionView(ctaView);
                }
            }
        }
    }

    /**
     * App Ad icon，仅非空情况下显示
     *
     * @param id 控件类型: ImageView
     */
    public void displayIcon(@IdRes int id) {
        ImageView iconView = (ImageView) findViewById(id);
        // Visibility follows displayIcon's result: shown on true, GONE on false. An icon is
        // registered only with the app-install wrapper.
        if (ad.displayIcon(iconView)) {
            iconView.setVisibility(VISIBLE);

            if (ad instanceof AdMobAd) {
                if (((AdMobAd) ad).isAppAd()) {
                    appInstallAdView.setIconView(iconView);
                }
            }

        } else {
            iconView.setVisibility(GONE);
        }
    }

    /**
     * 显示Native Ad大图，宽度见setImageWidth()，高度按 1.91:1 计算
     *
     * Facebook广告在提供MediaView时用MediaView显示，并隐藏ImageView；
     * 其他情况用ImageView显示，并隐藏MediaView
     *
     * @param idForImageView  用来显示Native Ad大图的ImageView
     * @param idForMediaView  用来显示Native Ad大图的MediaView，<=0 表示没有
     */
    public void displayImage(@IdRes int idForImageView, @IdRes int idForMediaView) {
        ImageView imageView = (ImageView) findViewById(idForImageView);
        // An id of zero or less skips the MediaView lookup, so Facebook ads then fall back to the
        // ImageView.
        MediaView mediaView = idForMediaView > 0 ? (MediaView) findViewById(idForMediaView) : null;

        // Facebook ads use the MediaView when one was found and hide the ImageView. This branch
        // registers nothing with a wrapper.
        if (ad instanceof FacebookAd) {
            if (mediaView == null) {
                imageView = sizeView(imageView);
                ad.displayImage(imageView);
                imageView.setVisibility(VISIBLE);
            } else {
                mediaView = sizeView(mediaView);
                ((FacebookAd) ad).displayImage(mediaView);
                mediaView.setVisibility(VISIBLE);
                imageView.setVisibility(GONE);
            }

        } else {
            imageView = sizeView(imageView);
            ad.displayImage(imageView);
            imageView.setVisibility(VISIBLE);
            if (mediaView != null) {
                mediaView.setVisibility(GONE);
            }
            // Only the ImageView path hands the image to an AdMob wrapper, chosen by isAppAd.
            if (ad instanceof AdMobAd) {
                if (((AdMobAd) ad).isAppAd()) {
                    appInstallAdView.setImageView(imageView);
                } else {
                    contentAdView.setImageView(imageView);
                }
            }
        }
    }

    /**
     * 在指定的容器中显示AdChoices图标
     *
     * @param idForChoicesIconContainer AdChoices图标放置的view的id，此view必须为FrameLayout
     */
    public void displayAdChoicesIcon(@IdRes int idForChoicesIconContainer) {
        FrameLayout choicesIconContainer = (FrameLayout) findViewById(idForChoicesIconContainer);
        ad.displayAdChoicesIcon(getContext(), choicesIconContainer);
    }

    /**
     * AdMob ads register the wrapper that matches isAppAd, so the wrapper that received the
     * display views is the one registered. Other ads register this whole layout.
     */
    public void registerView() {
        if (ad instanceof AdMobAd) {
            if (((AdMobAd) ad).isAppAd()) {
                ad.registerView(appInstallAdView);
            } else {
                ad.registerView(contentAdView);
            }
        } else {
            ad.registerView(this);
        }
    }

    /**
     * Same choice of root as registerView(), with the given views passed along to the ad.
     */
    public void registerView(List<View> views) {
        if (ad instanceof AdMobAd) {
            if (((AdMobAd) ad).isAppAd()) {
                ad.registerView(appInstallAdView, views);
            } else {
                ad.registerView(contentAdView, views);
            }
        } else {
            ad.registerView(this, views);
        }
    }

    public void onShow() {
        ad.recordImpression();
    }

    /**
     * Sets the width from setImageWidth or the view itself, and the height to width / 1.91,
     * truncated: 400 px wide gives 209 px. Without a positive width, a global-layout listener
     * retries once the view has one. A view without LayoutParams is returned unsized.
     */
    private <T extends View> T sizeView(final T view) {
        int expectedWidth = imageWidth > 0 ? imageWidth : view.getWidth();
        if (expectedWidth > 0) {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            if (lp != null) {
                lp.width = expectedWidth;
                lp.height = (int) (expectedWidth / 1.91f);

                view.requestLayout();
            }
            return view;
        }

        // 宽度未知时，等布局完成后再调整
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Layout can finish with width 0, so the listener stays until the width is
                // positive.
                if (view.getWidth() <= 0) {
                    return;
                }
                // removeOnGlobalLayoutListener exists from API 16; older releases only have
                // removeGlobalOnLayoutListener.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                // Either imageWidth or the view's width is now positive, so this call sizes
                // directly and adds no new listener.
                sizeView(view);
                // Also lays out this SyretorAdView2 again, so its content picks up the new image
                // size.
                requestLayout();
            }
        });

        return view;
    }
}
