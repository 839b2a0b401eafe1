package com.elmelia.ads.lw.examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.view.ViewGroup;

import com.duapps.ad.video.VideoFullScreenActivity;
import com.duapps.stub.DuAdServer;
import com.elmelia.ads.lw.ElmeliaHost;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * BaiduMediator run by the Elmelia host (ElmeliaHost) in an activity, against the stand-in DU server, whose
 * ads for the two video placements carry a video: a native card, then a rewarded video and an interstitial,
 * each played in the DU player (its video plays 3 s here).
 */
@RunWith(RobolectricTestRunner.class)
public class MediatorExample {
    private ElmeliaHost host;

    @Test
    public void run() throws Exception {
        DuAdServer server = DuAdServer.start();
        server.video(1102);
        server.video(1103);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(
                "android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");

        host = new ElmeliaHost(activity);
        host.init();
        host.showNativeAd();
        waitFor("native card");
        host.loadRewardedAd();
        waitFor("rewarded video loaded");
        host.showRewardedAd();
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

    /** The DU player the show started: the display gives it a surface, the video plays, the user closes it. */
    private void play(Activity activity, boolean clickCallToAction) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        ActivityController<VideoFullScreenActivity> player = Robolectric.buildActivity(VideoFullScreenActivity.class,
                shadowOf(activity.getApplication()).getNextStartedActivity()).setup();
        ViewGroup frame = (ViewGroup) ((ViewGroup) player.get().findViewById(android.R.id.content)).getChildAt(0);
        TextureView video = (TextureView) frame.getChildAt(0);
        shadowOf(Looper.getMainLooper()).idle();
        SurfaceTexture texture = new SurfaceTexture(0);
        video.setSurfaceTexture(texture);
        video.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 320, 480);
        if (clickCallToAction) {
            frame.getChildAt(frame.getChildCount() - 1).performClick();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        player.pause().stop().destroy();
    }

    private void waitFor(String prefix) throws InterruptedException {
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
