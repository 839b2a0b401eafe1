/*
 * Starts DuAdServer, initializes DuAdNetwork with native placement 1001, and loads a DuNativeAd,
 * printing its fields or the error. It then puts a BannerAdView for the same placement in an
 * activity and polls until the banner's title view appears. Both waits step the main looper by
 * hand and sleep between steps.
 */
package com.duapps.ad.examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.duapps.ad.AdError;
import com.duapps.ad.DuAdListener;
import com.duapps.ad.DuNativeAd;
import com.duapps.ad.R;
import com.duapps.ad.banner.BannerAdView;
import com.duapps.ad.base.DuAdNetwork;
import com.duapps.stub.DuAdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** DU native ads: init the SDK, load one DuNativeAd from the stand-in DU server, print it; then show the banner. */
@RunWith(RobolectricTestRunner.class)
public class NativeAdExample {

    @Test
    public void run() throws Exception {
        DuAdServer server = DuAdServer.start();
        Context context = RuntimeEnvironment.getApplication();
        DuAdNetwork.init(context, "{\"native\":[{\"pid\":1001}]}");

        // A one-element array lets the anonymous listener set the flag; either callback ends the
        // wait.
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
        // Up to 500 passes, each running queued main-looper tasks and then sleeping 20 ms, so work
        // done on other threads can post back; that is at least 10 seconds when nothing arrives.
        for (int i = 0; i < 500 && !done[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Runs after the wait, whether or not a callback came.
        ad.destory();

        // the rotating banner for the same pid, in an activity: its first page arrives on its fetch timer
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BannerAdView banner = new BannerAdView(activity, 1001, 3);
        activity.setContentView(banner);
        banner.load();
        TextView title = null;
        for (int i = 0; i < 500 && title == null; i++) {
            // idleFor also moves the looper clock forward 20 ms per pass, so delayed messages such
            // as the banner's fetch timer come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
            title = (TextView) banner.findViewById(R.id.banner_title);
        }
        // Prints "nothing" when no title view turned up within the 500 passes.
        System.out.println("banner shows: " + (title == null ? "nothing" : title.getText()));
        banner.onDestory();
        // The server is stopped last, after the banner is destroyed.
        server.stop();
    }
}
