package com.duapps.ad.reward;

import com.duapps.ad.AdError;
import com.duapps.ad.video.AdResult;

/**
 * A callback interface for reward video ads.
 */
public interface RewardVideoCallback {

    void onStart();

    void onError(AdError error);

    void onComplete();

    /**
     * Gives the final outcome of a shown ad as an AdResult.
     */
    void onResult(AdResult result);

}
