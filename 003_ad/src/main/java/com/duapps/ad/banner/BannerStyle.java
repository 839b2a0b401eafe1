/*
 * Background colour styles for the banner: blue or green.
 */
package com.duapps.ad.banner;

/**
 * Banner背景样式
 */
public enum BannerStyle {
    STYLE_BLUE, STYLE_GREEN
}
