/*
 * Ad whose shown callback is deferred: adShownCallback posts the inherited callback to the main
 * thread's looper, where it runs one second later instead of at once.
 */
package com.syretor.android.ad.loader.api.pubnative;

import android.os.Handler;
import android.os.Looper;

import com.syretor.android.ad.Ad;
import com.syretor.android.ad.loader.BaseAdLoader;

public class PubnativeAd extends Ad {

    PubnativeAd(BaseAdLoader adLoader, boolean weigh) {
        super(adLoader, weigh);
    }

    @Override
    public void adShownCallback() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                PubnativeAd.super.adShownCallback();
            }
        }, 1000);
    }
}
