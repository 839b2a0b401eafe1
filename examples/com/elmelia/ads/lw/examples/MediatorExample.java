package com.elmelia.ads.lw.examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.duapps.ad.video.VideoFullScreenActivity;
import com.duapps.ad.video2.CountdownSkipView;
import com.duapps.ad.video2.VideoAdTest;
import com.duapps.stub.DuAdServer;
import com.elmelia.ads.lw.ElmeliaHost;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * BaiduMediator run by the Elmelia host (ElmeliaHost) in an activity, against the stand-in DU server, whose
 * ads for the two video placements carry a video: a native card, then a rewarded video and an interstitial,
 * each played in the DU player (its video plays 3 s here; the shadow gives the player's view a surface).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoAdTest.ShadowWindowTextureView.class)
public class MediatorExample {
    private ElmeliaHost host;

    @Test
    public void run() throws Exception {
        DuAdServer server = DuAdServer.start();
        // These must be set before the host starts loading, because they decide which placements
        // answer with a video.
        server.video(1102);
        server.video(1103);
        // Every media source reports a 3000 ms duration and a 100 ms preparation delay, so the 4 s
        // idle in play() runs each video to its end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 100));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // These are granted before the host is created, so a permission check made during init or
        // loading passes.
        shadowOf(activity.getApplication()).grantPermissions(
                "android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");

        host = new ElmeliaHost(activity);
        host.init();
        host.showNativeAd();
        // The prefix matches both "loaded" and "failed", so the run goes on either way.
        waitFor("native card");
        host.loadRewardedAd();
        waitFor("rewarded video loaded");
        host.showRewardedAd();
        // The show call only starts the player activity. play() drives it, so the dismissed
        // callback can only come after it.
        play(activity, false);
        waitFor("rewarded video dismissed");
        host.loadInterstitialAd();
        waitFor("interstitial loaded");
        host.showInterstitialAd();
        play(activity, true);
        waitFor("interstitial dismissed");
        host.clear();
        server.stop();
    }

    /** The DU player the show started: the video plays, the user (clicks its button and) closes it. */
    private void play(Activity activity, boolean clickCallToAction) {
        // Idling first lets the show call's startActivity run, so getNextStartedActivity has an
        // intent to return.
        shadowOf(Looper.getMainLooper()).idle();
        ActivityController<VideoFullScreenActivity> player = Robolectric.buildActivity(VideoFullScreenActivity.class,
                shadowOf(activity.getApplication()).getNextStartedActivity()).setup();
        // 4 s is more than 100 ms of preparation plus 3000 ms of playback, so the close below
        // comes after the video has completed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        ViewGroup frame = (ViewGroup) ((ViewGroup) player.get().findViewById(android.R.id.content)).getChildAt(0);
        ArrayList<View> views = new ArrayList<>();
        if (clickCallToAction) {
            // views.get(0) throws if no view in the frame shows "Install".
            frame.findViewsWithText(views, "Install", View.FIND_VIEWS_WITH_TEXT);
            views.get(0).performClick();
        }
        // Only the frame's direct children are searched for the skip view.
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (frame.getChildAt(i) instanceof CountdownSkipView) {
                frame.getChildAt(i).performClick();
            }
        }
        player.pause().stop().destroy();
    }

    private void waitFor(String prefix) throws InterruptedException {
        // The loop allows at most 400 rounds of 500 ms of looper time, which is 200 s on the
        // looper clock. On a timeout it returns quietly, and the next step runs anyway.
        for (int i = 0; i < 400 && !received(prefix); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(10);
        }
    }

    private boolean received(String prefix) {
        for (String what : host.received) {
            if (what.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
