/*
 * Positions for the banner's close button: top or bottom.
 */
package com.duapps.ad.banner;

/**
 * Banner关闭按钮位置
 */
public enum BannerCloseStyle {
    STYLE_TOP, STYLE_BOTTOM
}
