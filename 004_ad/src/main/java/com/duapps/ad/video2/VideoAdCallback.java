/*
 * Receives a video ad's lifecycle: start, playable, click, close, completion, end with an
 * AdResult, and errors.
 */
package com.duapps.ad.video2;

import com.duapps.ad.AdError;
import com.duapps.ad.video.AdResult;

public interface VideoAdCallback {
    void onStart();

    void onPlayable();

    void onClick();

    void onClose();

    void onVideoCompleted();

    void onEnd(AdResult adResult);

    void onError(AdError adError);
}
