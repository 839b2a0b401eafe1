/*
 * Holds one ad source's settings. The source id is fixed at construction. The position, type and
 * the flags for loading the icon and the main picture stay null or false until initialize is
 * called.
 */
package com.syretor.android.ad;

/**
 * 一个广告渠道的配置, 应用把支持的渠道传给 SyretorAdLoader.loadAd
 */
public class AdConfig {

    private final String adSourceId;
    private String adPosition;
    private String adType;
    private boolean needIcon;
    private boolean needPicture;

    public AdConfig(String adSourceId) {
        this.adSourceId = adSourceId;
    }

    /**
     * Sets all four values together and may be called again to replace them.
     */
    public void initialize(String adPosition, String adType, boolean needIcon, boolean needPicture) {
        this.adPosition = adPosition;
        this.adType = adType;
        this.needIcon = needIcon;
        this.needPicture = needPicture;
    }

    public String getAdSourceId() {
        return adSourceId;
    }

    public String getAdPosition() {
        return adPosition;
    }

    public String getAdType() {
        return adType;
    }

    public boolean needLoadIcon() {
        return needIcon;
    }

    public boolean needLoadImage() {
        return needPicture;
    }
}
