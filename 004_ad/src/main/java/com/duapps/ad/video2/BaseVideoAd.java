/*
 * Common base for a per-channel ad loader bound to one placement and one channel name. Subclasses
 * load and request ads. sendResult posts their results to the channel manager's handler, wrapped
 * in a CacheMessage tagged with placement and channel. Failed requests back off in two tiers, and
 * the class also carries load, priority, showing and initialization state.
 */
package com.duapps.ad.video2;

import android.content.Context;
import android.os.Handler;

public abstract class BaseVideoAd<T extends VideoAdItem> {
    public final Context appContext;

    // identification
    public final int placementId;
    private final String channelName;

    public AdConfig loadState = new AdConfig(-1);

    public BaseVideoAd(Context context, int placementId, String channelName) {
        this.appContext = context.getApplicationContext();
        this.placementId = placementId;
        this.requestTimeout = 2000;
        this.channelName = channelName;
    }

    public abstract void loadAd(Context context, AdConfig config);

    public final void sendResult(int eventId, Object payload) {
        Handler handler = VideoChannelManager.getInstance().managerHandler;
        // With no manager handler, the result is dropped.
        if (handler == null) {
            return;
        }
        Object message = new CacheMessage(placementId, channelName, payload);
        handler.obtainMessage(eventId, message).sendToTarget();
    }

    protected abstract void scheduleRetry(long delayMillis);

    public int getMaxRetry() {
        return 2;
    }

    public abstract void requestAd();

    // retry
    public long startTime;
    public int failCount;
    private final long requestTimeout;

    /**
     * The first getMaxRetry() failures (2 by default) reschedule after 25 seconds and raise
     * failCount. After that, every retry waits 1,500,000 ms, which is 25 minutes, and failCount
     * stops growing.
     */
    public final void retry() {
        if (failCount < getMaxRetry()) {
            scheduleRetry(25000L);
            failCount++;
        } else {
            scheduleRetry(1500000L);
        }
    }

    public int priorityIndex;

    // stage
    public boolean showing = false;

    protected boolean initialized = false;

    public final boolean isInitialized() {
        return initialized;
    }
}
