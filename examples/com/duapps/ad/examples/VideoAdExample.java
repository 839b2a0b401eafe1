/*
 * Sets DuAdServer's channel order for placement 2001, grants the network permissions, initializes
 * DuVideoAdSDK and runs the looper so the config pull can finish. It then gets the placement's
 * DuVideoAd, loads it, waits for onAdPlayable, plays only if isAdPlayable agrees, and waits for
 * onAdClose, printing each callback. The boolean arrays carry state from the listener back to the
 * polling loops.
 */
package com.duapps.ad.examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.duapps.ad.AdError;
import com.duapps.ad.video.AdResult;
import com.duapps.ad.video.DuVideoAd;
import com.duapps.ad.video.DuVideoAdListener;
import com.duapps.ad.video.DuVideoAdSDK;
import com.duapps.ad.video.DuVideoAdsManager;
import com.duapps.stub.DuAdServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * DU rewarded video: init the SDK, get the placement's video ad (the stand-in DU server gives it the
 * channels applovinvideo then facebook; AppLovin, without a zone id, does not fill), load, play, print the
 * callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoAdExample {

    @Test
    public void run() throws Exception {
        DuAdServer server = DuAdServer.start();
        server.videoPriority(2001, "applovinvideo", "facebook");
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");
        DuVideoAdSDK.init(context, "{\"video\":[{\"pid\":2001,\"fbid\":\"fb-2001\"}]}");
        Robolectric.buildActivity(Activity.class).setup();
        // 30 steps of 100 ms give 3 seconds of looper time.
        idle(30); // the config pull

        final boolean[] playable = {false};
        final boolean[] closed = {false};
        DuVideoAd ad = DuVideoAdsManager.getVideoAd(context, 2001);
        ad.setListener(new DuVideoAdListener() {
            @Override
            public void onAdPlayable() {
                System.out.println("playable");
                playable[0] = true;
            }

            @Override
            public void onAdStart() {
                System.out.println("start");
            }

            @Override
            public void onAdEnd(AdResult result) {
                System.out.println("end: successful view " + result.isSuccessfulView()
                        + ", clicked " + result.isCallToActionClicked());
            }

            @Override
            public void onAdError(AdError error) {
                System.out.println("error: " + error.getErrorCode() + " " + error.getErrorMessage());
            }

            @Override
            public void onAdClose() {
                System.out.println("close");
                closed[0] = true;
            }
        });
        ad.load();
        // At most 100 steps, 10 seconds of looper time; the loop ends early once onAdPlayable
        // fires.
        for (int i = 0; i < 100 && !playable[0]; i++) {
            idle(1);
        }
        // Asked again rather than trusting the flag, so a wait that timed out without a fill skips
        // playAd.
        if (ad.isAdPlayable()) {
            ad.playAd(context);
        }
        // Waits for onAdClose; when playAd was skipped, this runs all 100 steps.
        for (int i = 0; i < 100 && !closed[0]; i++) {
            idle(1);
        }
        server.stop();
    }

    /** Runs the main looper for a while, its clock moving on. */
    private static void idle(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            // Each step moves the looper clock 100 ms and runs what came due, then sleeps 10 ms of
            // real time so work off the main thread can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }
}
