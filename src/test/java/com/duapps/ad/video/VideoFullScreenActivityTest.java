package com.duapps.ad.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.duapps.ad.DuServerTest;
import com.duapps.ad.base.DuAdNetwork;
import com.duapps.ad.video2.CountdownSkipView;
import com.duapps.ad.video2.VideoAdTest;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The full-screen player of the download channel, as the channel starts it for a cached video. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoFullScreenActivityTest extends DuServerTest {

    @Before
    public void freshSdk() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");
        VideoAdTest.resetVideoSdk();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 100));
    }

    /** Loads pid's DU video through the download channel, plays it and gives the player's intent. */
    private Intent playerIntent(int pid) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        server.video(pid);
        server.videoPriority(pid, "download");
        DuAdNetwork.init(context, "{\"video\":[{\"pid\":" + pid + "}]}");
        DuVideoAdSDK.init(context, "{\"video\":[{\"pid\":" + pid + "}]}");
        Robolectric.buildActivity(Activity.class).setup();
        DuVideoAd ad = DuVideoAdsManager.getVideoAd(context, pid);
        ad.load();
        awaitWithClock(ad::isAdPlayable);
        ad.playAd(context);
        awaitWithClock(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Runs the main looper, its clock moving on, until the condition holds. */
    private static void awaitWithClock(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    @Test
    public void forcedWatchingShowsTheCountdownAtTwoThirdsOfTheSkipView() throws Exception {
        // a placement whose config forces watching: the player counts down instead of offering to skip
        Intent intent = playerIntent(301).putExtra("FORCE_WATCHING", true);
        ActivityController<VideoFullScreenActivity> player =
                Robolectric.buildActivity(VideoFullScreenActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup root = (ViewGroup) ((ViewGroup) player.get().findViewById(android.R.id.content)).getChildAt(0);
        View skip = null;
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof CountdownSkipView) {
                skip = root.getChildAt(i);
            }
        }
        Bitmap drawn = Bitmap.createBitmap(skip.getWidth(), skip.getHeight(), Bitmap.Config.ARGB_8888);
        skip.draw(new Canvas(drawn));
        // the countdown circle stands around two thirds of the view's width, clear of its left edge
        assertEquals(0, drawn.getPixel(1, skip.getHeight() / 2));
        assertTrue(drawn.getPixel(skip.getWidth() * 2 / 3, skip.getHeight() / 2) != 0);
        player.pause().stop().destroy();
    }
}
