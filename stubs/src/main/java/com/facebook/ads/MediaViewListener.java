// Stand-in for Facebook Audience Network's com.facebook.ads.MediaViewListener (not served as a jar): the members the
// project calls.
package com.facebook.ads;

public interface MediaViewListener {

    void onVolumeChange(MediaView mediaView, float volume);

    void onPause(MediaView mediaView);

    void onPlay(MediaView mediaView);

    void onFullscreenBackground(MediaView mediaView);

    void onFullscreenForeground(MediaView mediaView);

    void onExitFullscreen(MediaView mediaView);

    void onEnterFullscreen(MediaView mediaView);

    void onComplete(MediaView mediaView);
}
