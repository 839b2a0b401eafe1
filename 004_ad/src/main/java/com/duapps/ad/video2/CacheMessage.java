/*
 * Carries a placement id, a channel name and any payload as a Handler message's object.
 */
package com.duapps.ad.video2;

public final class CacheMessage {
    int placementId;
    String channel;
    Object payload;

    public CacheMessage(int placementId, String channel, Object payload) {
        this.placementId = placementId;
        this.channel = channel;
        this.payload = payload;
    }
}
