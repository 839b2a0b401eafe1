/*
 * Holds the outcome of one video playback as two fixed flags: whether the view counted as
 * successful and whether the call-to-action was clicked.
 */
package com.duapps.ad.video;

/**
 * 一次视频播放的结果
 */
public class AdResult {
    /**
     * Both flags are final and set only by the constructor.
     */
    private final boolean successfulView;
    private final boolean callToActionClicked;

    public AdResult(boolean successfulView, boolean callToActionClicked) {
        this.successfulView = successfulView;
        this.callToActionClicked = callToActionClicked;
    }

    public boolean isSuccessfulView() {
        return successfulView;
    }

    public boolean isCallToActionClicked() {
        return callToActionClicked;
    }

    @Override
    public String toString() {
        return "AdResult{successfulView=" + successfulView + ", callToActionClicked=" + callToActionClicked + "}";
    }
}
