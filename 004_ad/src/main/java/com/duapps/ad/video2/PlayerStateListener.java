/*
 * Notified with the newly reached player state and the requested target state.
 */
package com.duapps.ad.video2;

public interface PlayerStateListener {
    void onStateChanged(PlayerState state, PlayerState targetState);
}
