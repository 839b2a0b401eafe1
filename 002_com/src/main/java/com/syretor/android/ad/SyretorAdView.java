/*
 * FrameLayout that binds one Ad's title, description, call to action, icon, image and AdChoices
 * icon into child views found by id. For an AdMobAd, setAd inserts a NativeAppInstallAdView or
 * NativeContentAdView at index 0 and moves the other children into it, so the display methods can
 * hand their views to that wrapper. For other ads, setAd unwraps any such wrapper back into this
 * layout. setAd has to come before the display, register and show methods, because each of them
 * dereferences ad. Image views are sized to a 1.91:1 aspect, using setImageWidth or their own
 * width.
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

import java.util.ArrayList;
import java.util.List;

public class SyretorAdView extends FrameLayout {


    public SyretorAdView(Context context) {
        super(context);
    }

    public SyretorAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SyretorAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Current ad. setAd compares by reference and skips all restructuring when the same instance
     * is set again.
     */
    private Ad ad;
    /**
     * At most one of these two wrappers is chosen per AdMobAd. setAd clears both before
     * attachAdMobView picks one, and the display methods hand views only to a non-null wrapper.
     */
    private NativeAppInstallAdView appInstallAdView;
    private NativeContentAdView contentAdView;
    /**
     * Target image width in px. Zero or less means sizeView falls back to the view's own width.
     */
    private int imageWidth;

    /**
     * 设置显示大图的宽度，高度按 1.91:1 计算
     * <p>
     * 如果不设置(<=0)，将采用View自身的宽度
     *
     * @param width px
     */
    public void setImageWidth(int width) {
        this.imageWidth = width;
    }

    // 这意味着为这个View安装了新的广告
    // 请为这个SyretorAdView使用setImageWidth()来设置相应的宽度
    public void setAd(Ad ad) {
        if (this.ad == ad) {
            return;
        }

        this.ad = ad;

        if (this.ad instanceof AdMobAd) {
            // Cleared first, so an AdMobAd that is neither an app ad nor a content ad leaves no
            // wrapper selected.
            appInstallAdView = null;
            contentAdView = null;
            ViewGroup adMobView = attachAdMobView((AdMobAd) this.ad);
            // attachAdMobView returns null when the first child already is the right wrapper (it
            // is reused) or the ad has no known format. In that case no children are moved.
            if (adMobView != null) {
                // 将其余的子View移入AdMob容器
                int childCount = getChildCount();
                // Index 0 now holds the new wrapper. Children from index 1 on, for example indices
                // 1 to 3 when childCount is 4, move into it in their order.
                if (childCount > 1) {
                    moveChildren(this, adMobView, 1, childCount - 1);
                }
            }

        } else {

            // Non-AdMob ad: a wrapper left by an earlier AdMobAd is flattened so its children
            // become direct children again, appended after any others. The empty wrapper is then
            // removed.
            View childView = getChildAt(0);
            if (childView instanceof NativeAppInstallAdView || childView instanceof NativeContentAdView) {
                ViewGroup removeView = (ViewGroup) childView;
                moveChildren(removeView, this, 0, removeView.getChildCount());
                removeView(removeView);
            }
        }
    }


    public Ad getAd() {
        return ad;
    }

    /**
     * 调整自动隐藏空文本
     */
    public void setHarshMode(boolean visible) {
        // Stored on the ad. The display methods hide a view for an empty field only when
        // ad.isVisible() is true, so call this before them.
        ad.setVisible(visible);
    }

    /**
     * Returns the newly added wrapper, or null when the first child is already a wrapper of the
     * needed type or the ad is neither an app nor a content ad. A wrapper of the other type at
     * index 0 is unwrapped before the new one is added, so only the new wrapper sits at index 0.
     */
    private ViewGroup attachAdMobView(AdMobAd ad) {
        View firstChildView = getChildAt(0);
        View attachView;
        if (ad.isAppAd()) {
            if (firstChildView instanceof NativeAppInstallAdView) {
                appInstallAdView = (NativeAppInstallAdView) firstChildView;
                return null;
            }
            appInstallAdView = new NativeAppInstallAdView(getContext());
            attachView = appInstallAdView;

        } else if (ad.isContentAd()) {
            if (firstChildView instanceof NativeContentAdView) {
                contentAdView = (NativeContentAdView) firstChildView;
                return null;
            }
            contentAdView = new NativeContentAdView(getContext());
            attachView = contentAdView;
        } else {
            return null;
        }

        if (firstChildView instanceof NativeAppInstallAdView || firstChildView instanceof NativeContentAdView) {
            ViewGroup removeView = (ViewGroup) firstChildView;
            // 将Ad的ui移动到第一层
            moveChildren(removeView, this, 0, removeView.getChildCount());
            // 移除原有Ad的容器view，只留下attachView得到的需要显示的View
            removeView(removeView);
        }

        // Inserted at index 0, so setAd can then move every child from index 1 onward into it.
        addView(attachView, 0, new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
        ));
        return (ViewGroup) attachView;
    }

    /**
     * Moves count children starting at fromIndex and keeps their order. They are removed from the
     * highest index down so lower indices stay valid, then appended to toLayout in reverse of
     * collection order. For example, A, B, C at indices 1 to 3 are collected as C, B, A and added
     * as A, B, C.
     */
    private void moveChildren(ViewGroup fromLayout, ViewGroup toLayout, int fromIndex, int count) {
        ArrayList<View> childrenList = new ArrayList<>();
        for (int i = fromIndex + count - 1; i >= fromIndex; i--) {
            View child = fromLayout.getChildAt(i);
            childrenList.add(child);
            fromLayout.removeViewAt(i);
        }
        for (int i = childrenList.size() - 1; i >= 0; i--) {
            toLayout.addView(childrenList.get(i));
        }
    }

    /**
     * @param id ad标题(ad.getTitle())控件的id，控件类型: TextView
     *           <p>
     *           注意: "Harsh"模式下，标题为空时控件会被隐藏
     */
    public void displayTitle(@IdRes int id) {
        // findViewById searches the whole subtree, including any AdMob wrapper, so the view need
        // not be a direct child.
        TextView titleView = (TextView) findViewById(id);
        if (TextUtils.isEmpty(ad.getTitle())) {
            // 不显示视图在，"Harsh"模式下
            if (ad.isVisible()) {
                titleView.setVisibility(GONE);
            }
        } else {
            titleView.setText(ad.getTitle());
            titleView.setVisibility(VISIBLE);

            // The view goes to whichever AdMob wrapper is set; with no wrapper the text is only
            // displayed.
            if (appInstallAdView != null) {
                appInstallAdView.setHeadlineView(titleView);
            } else if (contentAdView != null) {
                contentAdView.setHeadlineView(titleView);
            }
        }
    }

    /**
     * @param id ad描述(ad.getDescription())控件的id，控件类型: TextView
     *           <p>
     *           注意: "Harsh"模式下，描述为空时控件会被隐藏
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
            if (appInstallAdView != null) {
                appInstallAdView.setBodyView(descriptionView);
            } else if (contentAdView != null) {
                contentAdView.setBodyView(descriptionView);
            }
        }
    }

    /**
     * @param id ad点击文本(ad.getCallToAction())控件的id，控件类型: TextView
     *           <p>
     *           注意: "Harsh"模式下，点击文本为空时控件会被隐藏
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
            if (appInstallAdView != null) {
                appInstallAdView.setCallToActionView(ctaView);
            } else if (contentAdView != null) {
                contentAdView.setCallToActionView(ctaView);
            }
        }
    }

    /**
     * App Ad icon
     *
     * @param id 控件类型: ImageView
     */
    public void displayIcon(@IdRes int id) {
        ImageView iconView = (ImageView) findViewById(id);
        // ad.displayIcon reports whether an icon was shown, and this method leaves visibility to
        // the ad. Only the app-install wrapper has an icon slot, so content ads register nothing
        // here.
        if (ad.displayIcon(iconView)) {
            if (appInstallAdView != null) {
                appInstallAdView.setIconView(iconView);
            }
        }
    }

    /**
     * 显示Native Ad大图，宽度见setImageWidth()，高度按 1.91:1 计算
     * <p>
     * Facebook广告在提供MediaView时用MediaView显示，并隐藏ImageView；
     * 其他情况用ImageView显示，并隐藏MediaView
     *
     * @param idForImageView  用来显示Native Ad大图的ImageView
     * @param idForMediaView  用来显示Native Ad大图的MediaView，<=0 表示没有
     */
    public void displayImage(@IdRes int idForImageView, @IdRes int idForMediaView) {
        ImageView imageView = (ImageView) findViewById(idForImageView);
        // An id of zero or less skips the MediaView lookup.
        MediaView mediaView = idForMediaView > 0 ? (MediaView) findViewById(idForMediaView) : null;

        // Facebook ads use the MediaView when one was found. Neither branch hands the image to an
        // AdMob wrapper.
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
            // Only this path hands the image to an AdMob wrapper.
            if (appInstallAdView != null) {
                appInstallAdView.setImageView(imageView);
            } else if (contentAdView != null) {
                contentAdView.setImageView(imageView);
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
     * For an AdMobAd the first child is taken to be the wrapper set up by setAd, so that is what
     * gets registered. Other ads register this whole layout.
     */
    public void registerView() {
        if (ad instanceof AdMobAd) {
            ad.registerView(getChildAt(0));
        } else {
            ad.registerView(this);
        }
    }

    /**
     * Same choice of root as registerView(), with the given views passed along to the ad.
     */
    public void registerView(List<View> views) {
        if (ad instanceof AdMobAd) {
            ad.registerView(getChildAt(0), views);
        } else {
            ad.registerView(this, views);
        }
    }

    public void onShow() {
        ad.recordImpression();
    }

    /**
     * Sets the width to expectedWidth and the height to width / 1.91, truncated: 600 px wide gives
     * 314 px high. If neither imageWidth nor the current width is positive, it adds a
     * global-layout listener and returns the view unsized for now. A view without LayoutParams is
     * returned unsized.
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

                // The width is now positive, so this call takes the direct sizing path and adds no
                // new listener.
                sizeView(view);
                // Also asks this SyretorAdView to lay out again, not only the image view.
                requestLayout();
            }
        });

        return view;
    }
}
