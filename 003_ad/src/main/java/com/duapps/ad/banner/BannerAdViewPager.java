/*
 * A ViewPager whose swiping can be turned off and which applies its own page transformer while
 * scrolling. With paging disabled, both touch methods return false without passing the event to
 * ViewPager. onPageScrolled gives each non-decor child its offset from the current scroll,
 * measured in page widths.
 */
package com.duapps.ad.banner;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 可关闭手动滑动的ViewPager；support-v4 r7的ViewPager没有PageTransformer，这里带上
 */
public class BannerAdViewPager extends ViewPager {
    private boolean pagingEnabled = true;
    private PageTransformer pageTransformer;

    /**
     * 页面切换时的变换，同新版ViewPager.PageTransformer
     */
    public interface PageTransformer {
        void transformPage(View page, float position);
    }

    public BannerAdViewPager(Context context) {
        super(context);
    }

    public BannerAdViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }

    /**
     * reverseDrawingOrder is not used; only the transformer is kept, and null stops the
     * transforms.
     */
    public void setPageTransformer(boolean reverseDrawingOrder, PageTransformer transformer) {
        this.pageTransformer = transformer;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Short-circuits when disabled, so ViewPager never sees the gesture.
        return pagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    protected void onPageScrolled(int position, float offset, int offsetPixels) {
        super.onPageScrolled(position, offset, offsetPixels);
        // Before layout the width is 0, and the division below would be invalid.
        if (pageTransformer == null || getWidth() == 0) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (((LayoutParams)child.getLayoutParams()).isDecor) {
                continue;
            }
            // For a width of 1000, child left 2000 and scrollX 1500 this gives 0.5: 0 is centered,
            // and 1 or -1 is one full page right or left.
            float pagePosition = (float)(child.getLeft() - getScrollX()) / getWidth();
            pageTransformer.transformPage(child, pagePosition);
        }
    }
}
