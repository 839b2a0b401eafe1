/*
 * Holds the video details of an ad, along with the key time passed in by NativeAdItem.
 */
package com.duapps.ad.entity;

/**
 * 广告视频信息: toString() 为 "logId$$%videoUrl"
 */
public class VideoController {
    private final String logId;
    private final String videoUrl;
    private final long keyMillis;

    public VideoController(String logId, String videoUrl, long keyMillis) {
        this.logId = logId;
        this.videoUrl = videoUrl;
        this.keyMillis = keyMillis;
    }

    public long getKeyMillis() {
        return keyMillis;
    }

    @Override
    public String toString() {
        // Joins logId and videoUrl with a fixed separator; keyMillis is not part of the string.
        return logId + "$$%" + videoUrl;
    }
}
