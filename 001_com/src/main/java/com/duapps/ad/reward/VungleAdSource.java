/*
 * Wraps one Vungle placement id as an AdProvider that checks and plays that placement directly
 * through the SDK singleton.
 */
package com.duapps.ad.reward;

import android.content.Context;

import com.vungle.publisher.VunglePub;

/**
 * 按 placement id 播放的 Vungle 广告源
 */
public final class VungleAdSource implements AdProvider {
    private final String placementId;

    public VungleAdSource(String placementId) {
        this.placementId = placementId;
    }

    @Override
    public final String getProviderName() {
        return "vungle";
    }

    @Override
    public final boolean isReady() {
        // Readiness is asked of the SDK on each call, not cached.
        return VunglePub.getInstance().isAdPlayable(placementId);
    }

    @Override
    public final boolean isPreloadRequired() {
        return false;
    }

    @Override
    public final void play(Context context, int adPosition) {
        VunglePub.getInstance().playAd(placementId, null);
        // Reports code 0 when play is requested; the provider's start event later reports code 1.
        AdStatsReporter.reportVungle(context, adPosition, 0);
    }
}
