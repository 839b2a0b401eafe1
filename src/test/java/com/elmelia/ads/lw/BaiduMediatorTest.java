/*
 * Robolectric tests for BaiduMediator, driven through its native, rewarded and interstitial paths
 * against the inherited test server. setUp builds a started Activity, grants the permissions,
 * resets the mediator's static initialized flag and the video SDK, and gives every video 3 s.
 * nativeMediator and videoMediator make a mediator for one Partner and install listeners that
 * append short strings to the shared events list. Each test then compares that list's text with
 * the expected order. The video tests take the intent the show sent, build VideoFullScreenActivity
 * from it, and close it through the skip view.
 */
package com.elmelia.ads.lw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.RatingBar;
import android.widget.TextView;

import com.duapps.ad.DuServerTest;
import com.duapps.ad.base.PidConfig;
import com.duapps.ad.video.R;
import com.duapps.ad.video.VideoFullScreenActivity;
import com.duapps.ad.video2.CountdownSkipView;
import com.duapps.ad.video2.VideoAdTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** BaiduMediator driven as the Elmelia host drives it, against the stand-in DU server. */
@RunWith(RobolectricTestRunner.class)
public class BaiduMediatorTest extends DuServerTest {
    /**
     * The host activity every mediator is created with.
     */
    private Activity activity;
    /**
     * Callbacks in arrival order. A plain list, read through the waits after each action.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * The view passed to onBannerAdLoaded, so the native test can inspect the filled card.
     */
    private View card;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(
                "android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");
        // each test is a new process to BaiduMediator and the video SDK (as in VideoAdTest)
        setStatic(BaiduMediator.class, "initialized", false);
        VideoAdTest.resetVideoSdk();
        // the cached video: 3 s, prepared in 100 ms
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 100));
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        // A null target, since the field is static.
        field.set(null, value);
    }

    @Test
    public void showNativeAdFillsTheBigCardAndReportsItsClick() throws Exception {
        BaiduMediator mediator = nativeMediator("401");
        mediator.showNativeAd();
        await(() -> !events.isEmpty());

        // Exactly one event: the load succeeded and nothing else has fired yet.
        assertEquals("[loaded]", events.toString());
        assertEquals(View.VISIBLE, card.findViewById(R.id.big_ad).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.small_ad).getVisibility());
        // The name and rating come from the server's ad for pid 401. The rating is checked with a
        // 0.01 tolerance.
        assertEquals("Ad 1 of pid 401", ((TextView) card.findViewById(R.id.card_name)).getText().toString());
        assertEquals(4.5f, ((RatingBar) card.findViewById(R.id.card_rating)).getRating(), 0.01f);
        // the cover image arrives through ImageLoaderHelper's image loader and hides the loading view
        await(() -> card.findViewById(R.id.load_view).getVisibility() == View.GONE);

        TextView button = card.findViewById(R.id.card_btn);
        assertEquals("Install", button.getText().toString());
        // "clicked" is checked right after the click with no wait, so the click must reach the
        // listener synchronously.
        button.performClick();
        assertEquals("[loaded, clicked]", events.toString());
        mediator.clear();
    }

    @Test
    public void nativeErrorsReachTheHostAsLvdoCodes() throws Exception {
        // 402 answers with an error and 403 with no ads. Stopping the server last leaves 404
        // unreachable while the first two still get their answers.
        server.fail(402);
        server.empty(403);
        nativeMediator("402").showNativeAd();
        // Waiting on the count after each show ties each event to its pid, so the three error
        // codes come out in request order.
        await(() -> events.size() == 1);
        nativeMediator("403").showNativeAd();
        await(() -> events.size() == 2);
        server.stop();
        nativeMediator("404").showNativeAd();
        await(() -> events.size() == 3);

        assertEquals("[failed INTERNAL_ERROR, failed NO_FILL, failed NETWORK_ERROR]", events.toString());
    }

    @Test
    public void initSetsUpEveryPartnerAtOnce() throws Exception {
        // Three Baidu partners of different types, each with its own pid.
        List<Partner> partners = Arrays.asList(new Partner("Baidu", "inview", "501"),
                new Partner("Baidu", "rewarded", "502"), new Partner("Baidu", "interstitial", "503"));
        BaiduMediator mediator = nativeMediator("501");
        mediator.init(activity, partners);
        PidConfig config = PidConfig.getInstance(activity);
        // One init call registers all three pids in PidConfig.
        assertTrue(config.hasPid(501) && config.hasPid(502) && config.hasPid(503));

        // After that init, the native ad for 501 still loads as it does without it.
        mediator.showNativeAd();
        await(() -> !events.isEmpty());
        assertEquals("[loaded]", events.toString());
    }

    @Test
    @Config(shadows = VideoAdTest.ShadowWindowTextureView.class)
    public void rewardedVideoIsLoadedShownCompletedAndDismissed() throws Exception {
        server.video(601);
        BaiduMediator mediator = videoMediator("601", true);
        mediator.loadRewardedAd();
        awaitWithClock(() -> !events.isEmpty());
        assertEquals("[loaded]", events.toString());

        mediator.showRewardedAd();
        ActivityController<VideoFullScreenActivity> player = startPlayer();
        // The player layout's first child is the video view. Its MediaPlayerControl side exposes
        // the playback position.
        final MediaController.MediaPlayerControl video = (MediaController.MediaPlayerControl) frame(player).getChildAt(0);
        // 3000 ms is the full duration set in setUp, so the video has played to its end before the
        // close.
        awaitWithClock(() -> video.getCurrentPosition() >= 3000);
        close(player);
        awaitWithClock(() -> events.contains("dismissed"));
        // "completed" comes before "dismissed", because playback reached the end before the skip
        // view closed the player.
        assertEquals("[loaded, shown, completed, dismissed]", events.subList(0, 4).toString());
    }

    @Test
    @Config(shadows = VideoAdTest.ShadowWindowTextureView.class)
    public void interstitialIsLoadedShownClickedAndDismissed() throws Exception {
        server.video(602);
        BaiduMediator mediator = videoMediator("602", false);
        mediator.loadInterstitialAd();
        awaitWithClock(() -> !events.isEmpty());

        mediator.showInterstitialAd();
        ActivityController<VideoFullScreenActivity> player = startPlayer();
        ArrayList<View> button = new ArrayList<>();
        // The call-to-action button is found by its "Install" text in the player layout.
        frame(player).findViewsWithText(button, "Install", View.FIND_VIEWS_WITH_TEXT);
        button.get(0).performClick();
        close(player);
        awaitWithClock(() -> events.contains("dismissed"));
        assertEquals("[loaded, shown, clicked, dismissed]", events.subList(0, 4).toString());
    }

    @Test
    public void videoErrorsReachTheHostAsLvdoCodes() throws Exception {
        // Both pids get an empty answer from the server, so neither load fills.
        server.empty(603);
        server.empty(604);
        videoMediator("603", true).loadRewardedAd();
        awaitWithClock(() -> events.size() == 1);
        videoMediator("604", false).loadInterstitialAd();
        awaitWithClock(() -> events.size() == 2);

        // The rewarded path reports through onRewardedVideoShownError ("error ...") and the
        // interstitial path through onInterstitialFailed ("failed ..."). Both carry NO_FILL.
        assertEquals("[error NO_FILL, failed NO_FILL]", events.toString());
    }

    /** Starts the DU player the show asked for. */
    private ActivityController<VideoFullScreenActivity> startPlayer() {
        // Running the looper lets the show send its intent, which getNextStartedActivity then
        // takes.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(VideoFullScreenActivity.class, intent).setup();
    }

    private static ViewGroup frame(ActivityController<VideoFullScreenActivity> player) {
        // The content view's first child is the player's root layout.
        return (ViewGroup) ((ViewGroup) player.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The user closes the player with its skip view. */
    private static void close(ActivityController<VideoFullScreenActivity> player) {
        ViewGroup frame = frame(player);
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (frame.getChildAt(i) instanceof CountdownSkipView) {
                frame.getChildAt(i).performClick();
            }
        }
        // The skip view's click must finish the activity. Taking it to destroyed then lets the
        // dismissal reach the listener.
        assertTrue(player.get().isFinishing());
        player.pause().stop().destroy();
    }

    /** Runs the main looper with its clock moving on (the video SDK works on delays) until the condition holds. */
    private static void awaitWithClock(Callable<Boolean> condition) throws Exception {
        // 400 rounds of 500 ms give up to 200 s of simulated clock, more than VideoAdTest's 300
        // rounds of 100 ms.
        for (int i = 0; i < 400 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    private BaiduMediator nativeMediator(String placement) {
        // The "inview" type selects the native path. The listener is assigned to the mediator's
        // field directly.
        BaiduMediator mediator = new BaiduMediator(new Partner("Baidu", "inview", placement), activity);
        mediator.mBannerListener = new MediationBannerListener() {
            @Override
            public void onBannerAdLoaded(Mediator mediator, View adView) {
                // The loaded view is stored before the event is logged, so card is already set
                // when a wait on events ends.
                card = adView;
                events.add("loaded");
            }

            @Override
            public void onBannerAdFailed(Mediator mediator, View adView, LVDOConstants.LVDOErrorCode errorCode) {
                events.add("failed " + errorCode);
            }

            @Override
            public void onBannerAdClicked(Mediator mediator, View adView) {
                events.add("clicked");
            }
        };
        return mediator;
    }

    private BaiduMediator videoMediator(String placement, boolean rewarded) {
        BaiduMediator mediator = new BaiduMediator(
                new Partner("Baidu", rewarded ? "rewarded" : "interstitial", placement), activity);
        if (rewarded) {
            mediator.mMediationRewardVideoListener = new MediationRewardVideoListener() {
                public void onRewardedVideoLoaded(Mediator m, Object ad) { events.add("loaded"); }
                public void onRewardedVideoShown(Mediator m, Object ad) { events.add("shown"); }
                public void onRewardedVideoCompleted(Mediator m, Object ad) { events.add("completed"); }
                public void onRewardedVideoDismissed(Mediator m, Object ad) { events.add("dismissed"); }
                public void onRewardedVideoShownError(Mediator m, Object ad, LVDOConstants.LVDOErrorCode code) {
                    events.add("error " + code);
                }
            };
        } else {
            mediator.mInterstitialListener = new MediationInterstitialListener() {
                public void onInterstitialLoaded(Mediator m, Object ad) { events.add("loaded"); }
                public void onInterstitialShown(Mediator m, Object ad) { events.add("shown"); }
                public void onInterstitialClicked(Mediator m, Object ad) { events.add("clicked"); }
                public void onInterstitialDismissed(Mediator m, Object ad) { events.add("dismissed"); }
                public void onInterstitialFailed(Mediator m, Object ad, LVDOConstants.LVDOErrorCode code) {
                    events.add("failed " + code);
                }
            };
        }
        return mediator;
    }
}
