/*
 * Stand-in for the Elmelia mediation host's banner listener: what an adapter reports about a banner or
 * native card (the card's view, or the error).
 */
package com.elmelia.ads.lw;

import android.view.View;

public interface MediationBannerListener {
    void onBannerAdLoaded(Mediator mediator, View adView);

    void onBannerAdFailed(Mediator mediator, View adView, LVDOConstants.LVDOErrorCode errorCode);

    void onBannerAdClicked(Mediator mediator, View adView);
}
