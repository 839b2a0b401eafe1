/*
 * States a video player moves through, from idle to completion or error.
 */
package com.duapps.ad.video2;

public enum PlayerState {
    IDLE,
    PREPARING,
    PREPARED,
    STARTED,
    PAUSED,
    BUFFERING,
    PLAYBACK_COMPLETED,
    ERROR
}
