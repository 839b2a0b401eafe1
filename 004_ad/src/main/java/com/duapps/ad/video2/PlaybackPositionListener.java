/*
 * Receives the current playback position and the duration in milliseconds.
 */
package com.duapps.ad.video2;

public interface PlaybackPositionListener {
    void onPositionChanged(int position, int duration);
}
