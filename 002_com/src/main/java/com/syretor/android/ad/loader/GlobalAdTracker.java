/*
 * Process-wide singleton AdTracker that forwards each tracking event to a delegate set through
 * setTracker, and drops events while no delegate is set. The loaders in this package report to it
 * at each step, so the delegate sees events from every ad position.
 */
package com.syretor.android.ad.loader;

import com.syretor.android.ad.AdTracker;

public class GlobalAdTracker implements AdTracker {

    private static GlobalAdTracker instance;

    /**
     * Created lazily on first call, with the lock taken only while the instance is still null.
     */
    public static GlobalAdTracker getInstance() {
        if (instance == null) {
            synchronized (GlobalAdTracker.class) {
                if (instance == null) {
                    instance = new GlobalAdTracker();
                }
            }
        }
        return instance;
    }

    private AdTracker tracker;

    private GlobalAdTracker() {
    }

    /**
     * Replacing the delegate affects only the events that come after the call, and passing null
     * stops forwarding.
     */
    public void setTracker(AdTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onAdLoadInvoke(String adPosition) {
        if (tracker != null) {
            tracker.onAdLoadInvoke(adPosition);
        }
    }

    @Override
    public void onAdLoadStart(String adPosition) {
        if (tracker != null) {
            tracker.onAdLoadStart(adPosition);
        }
    }

    /**
     * MultipleAdLoader reports a count of zero here when it starts a source.
     */
    @Override
    public void onAdLoad(String adPosition, String adSourceId, int adLoadedCount) {
        if (tracker != null) {
            tracker.onAdLoad(adPosition, adSourceId, adLoadedCount);
        }
    }

    @Override
    public void onAdRepeated(String adPosition, String adSourceId, int adRepeatedCount) {
        if (tracker != null) {
            tracker.onAdRepeated(adPosition, adSourceId, adRepeatedCount);
        }
    }

    @Override
    public void onAdLoadCompleted(String adPosition, String adSourceId, int adLoadedCount) {
        if (tracker != null) {
            tracker.onAdLoadCompleted(adPosition, adSourceId, adLoadedCount);
        }
    }

    @Override
    public void onAdImpression(String adPosition, String adSourceId) {
        if (tracker != null) {
            tracker.onAdImpression(adPosition, adSourceId);
        }
    }

    @Override
    public void onAdClicked(String adPosition, String adSourceId) {
        if (tracker != null) {
            tracker.onAdClicked(adPosition, adSourceId);
        }
    }

}
