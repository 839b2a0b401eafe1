package com.duapps.ad;

public interface AdEventListener {
    void onAdLoaded(AdWrapper wrapper, AdErrorInfo error);

    void onAdClicked(AdWrapper wrapper);

    void onAdImpression(AdWrapper wrapper);
}
