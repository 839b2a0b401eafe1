/*
 * Scales a page from 1 down to 0.85 and fades its alpha from 1 to 0 as its offset moves from 0 to
 * a full page either way.
 */
package com.duapps.ad.banner.view;

import android.view.View;

import com.duapps.ad.banner.BannerAdViewPager;

/**
 * Banner切换动画：离开的页面缩小淡出，进入的页面放大淡入
 */
public class AdPageTransformer implements BannerAdViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.85F;

    @Override
    public void transformPage(View page, float position) {
        // At position 0.4, visible is 0.6, scale is 0.85 + 0.15 × 0.6 = 0.94 and alpha is 0.6; at
        // offsets of 1 or more the scale is 0.85 and alpha is 0.
        float visible = Math.max(0F, 1F - Math.abs(position));
        float scale = MIN_SCALE + (1F - MIN_SCALE) * visible;
        page.setScaleX(scale);
        page.setScaleY(scale);
        page.setAlpha(visible);
    }
}
