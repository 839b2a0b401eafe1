package com.duapps.ad;

/**
 * MediaView Listener
 */
public interface MediaViewEventListener {
    /**
     * Called when the fullscreen media view is entering the background.
     */
    void onFullscreenBackground(DuAdMediaView mediaView);

    /**
     * Called when the fullscreen media view is entering the foreground.
     */
    void onFullscreenForeground(DuAdMediaView mediaView);

    /**
     * Called when the fullscreen media view is exiting.
     */
    void onExitFullscreen(DuAdMediaView mediaView);

    /**
     * Called when the fullscreen media view is showing.
     */
    void onEnterFullscreen(DuAdMediaView mediaView);

    /**
     * Called when the media view stops playing
     */
    void onPause(DuAdMediaView mediaView);

    /**
     * Called when the media view starts playing.
     */
    void onPlay(DuAdMediaView mediaView);

    /**
     * Called when the volume changes.
     */
    void onVolumeChanged(DuAdMediaView mediaView, float volume);

    /**
     * Called when a media view has rendered the ad to completion.
     */
    void onComplete(DuAdMediaView mediaView);
}
