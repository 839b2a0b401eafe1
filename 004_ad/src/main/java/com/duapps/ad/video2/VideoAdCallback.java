package com.duapps.ad.video2;

import com.duapps.ad.AdError;
import com.duapps.ad.video.AdResult;

public interface VideoAdCallback {
    void onStart();

    void onComplete();

    void onClose();

    void onReward();

    void onClick();

    void onSuccess(AdResult adResult);

    void onError(AdError adError);
}
