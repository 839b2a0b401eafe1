package com.duapps.ad.examples;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.duapps.ad.AdError;
import com.duapps.ad.DuAdListener;
import com.duapps.ad.DuNativeAd;
import com.duapps.ad.base.DuAdNetwork;
import com.duapps.stub.DuAdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** DU native ads: init the SDK, load one DuNativeAd from the stand-in DU server, print it. */
@RunWith(RobolectricTestRunner.class)
public class NativeAdExample {

    @Test
    public void run() throws Exception {
        DuAdServer server = DuAdServer.start();
        Context context = RuntimeEnvironment.getApplication();
        DuAdNetwork.init(context, "{\"native\":[{\"pid\":1001}]}");

        final boolean[] done = {false};
        DuNativeAd ad = new DuNativeAd(context, 1001);
        ad.setMobulaAdListener(new DuAdListener() {
            @Override
            public void onAdLoaded(DuNativeAd ad) {
                System.out.println("loaded: " + ad.getTitle() + " | " + ad.getShortDesc() + " | "
                        + ad.getCallToAction() + " | rating " + ad.getRatings() + " | icon " + ad.getIconUrl());
                done[0] = true;
            }

            @Override
            public void onError(DuNativeAd ad, AdError error) {
                System.out.println("error: " + error.getErrorCode() + " " + error.getErrorMessage());
                done[0] = true;
            }

            @Override
            public void onClick(DuNativeAd ad) {
                System.out.println("clicked");
            }
        });
        ad.load();
        for (int i = 0; i < 500 && !done[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        ad.destory();
        server.stop();
    }
}
