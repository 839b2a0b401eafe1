/*
 * Channel name strings, used as cache keys and as entries of priority lists.
 */
package com.duapps.ad.video2;

public interface ChannelNames {
    public static final String CHANNEL_FACEBOOK = "facebook";
    public static final String CHANNEL_ADMOB = "admobv";
    public static final String CHANNEL_APPLOVIN = "applovinvideo";
    public static final String CHANNEL_DOWNLOAD = "download";
    public static final String CHANNEL_IRONSOURCE = "ironsource";
    public static final String CHANNEL_RBH = "N";
    public static final String CHANNEL_UNITY = "unity";

    /**
     * Every named channel except CHANNEL_RBH, in this fixed order.
     */
    String[] channels = {CHANNEL_UNITY, CHANNEL_DOWNLOAD, CHANNEL_FACEBOOK, CHANNEL_ADMOB, CHANNEL_APPLOVIN, CHANNEL_IRONSOURCE};
}
