/*
 * Configuration for an HTTP ad source, holding its source id and a requested creative size.
 */
package com.syretor.android.ad.loader.api;

import com.syretor.android.ad.AdConfig;

public class APIAdSourceConfig extends AdConfig {

    /**
     * The default size is 1200 by 627 until setSize replaces both values together.
     */
    private int width = 1200;
    private int height = 627;

    public APIAdSourceConfig(String adSourceId) {
        super(adSourceId);
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
