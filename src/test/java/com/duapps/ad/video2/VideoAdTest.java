/*
 * Robolectric tests that drive the video ad SDK end to end against the inherited test server.
 * Before each test, the internet and network-state permissions are granted and resetVideoSdk
 * clears the SDK's static state. A test sets the server's channel priority for a placement, then
 * inits with that placement's ids. It waits until the placement's sid pref is stored, takes the
 * DuVideoAd, and records every listener callback as a short string. It then loads, plays and
 * drives the main looper's clock through awaitWithClock until the expected callbacks arrive. Stats
 * posts that the server received are checked through reported. ShadowWindowTextureView gives the
 * player a usable surface for the download-channel playback tests.
 */
package com.duapps.ad.video2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.duapps.ad.AdError;
import com.duapps.ad.DuServerTest;
import com.duapps.ad.base.DuAdNetwork;
import com.duapps.ad.video.AdResult;
import com.duapps.ad.video.DuVideoAd;
import com.duapps.ad.video.DuVideoAdListener;
import com.duapps.ad.video.DuVideoAdSDK;
import com.duapps.ad.video.DuVideoAdsManager;
import com.duapps.ad.video.NetworkStateReceiver;
import com.duapps.ad.video.VideoFullScreenActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoAdTest extends DuServerTest {
    /**
     * The callbacks of one complete play, in order, as listen writes them. "end true" carries
     * AdResult.isSuccessfulView, so it means the view counted as successful.
     */
    private static final List<String> PLAYED = Arrays.asList("playable", "start", "completed", "end true", "close");

    @Before
    public void freshSdk() throws Exception {
        // Both permissions are granted to this test's Application before each test. The SDK's
        // static state is then cleared, so the test's own init call starts from nothing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");
        resetVideoSdk();
    }

    /** Each test is a new process to the video SDK: init runs in full, with this test's Application. */
    public static void resetVideoSdk() throws Exception {
        // started is private, so reflection clears it. The bridge prefs and the tracker flag are
        // reset with it so nothing from an earlier test's Application carries over.
        // BaiduMediatorTest calls this method as well.
        Field started = VideoAdSdk.class.getDeclaredField("started");
        started.setAccessible(true);
        started.set(null, false);
        VideoAdSdk.bridge.prefs = null;
        ActivityTracker.initialized = false;
    }

    /** Runs the main looper, its clock moving on (the channels load after a delay), until the condition holds. */
    private static void awaitWithClock(Callable<Boolean> condition) throws Exception {
        // At most 300 rounds, each moving the looper clock 100 ms. That gives about 30 s of
        // simulated time and about 3 s of real sleep. The sleep lets work on other threads, such
        // as network calls and the manager thread, advance between rounds.
        for (int i = 0; i < 300 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // Checked once more after the loop, so a condition still false after the last round fails
        // the test instead of passing silently.
        assertTrue(condition.call());
    }

    @Test
    public void initStoresIdsAndPullsTheConfig() throws Exception {
        // The server hands out priority and settings for pid 101 when init pulls the config. These
        // three calls must come before init for the assertions below to hold.
        server.videoPriority(101, "facebook", "admobv");
        server.videoSetting("params", new JSONArray().put(new JSONObject().put("name", "lc").put("value", "en")));
        server.videoSetting("logPt", 2);
        final CountDownLatch configUpdated = new CountDownLatch(1);
        // The test treats event 9 on the EventReporter bus as the sign that the pulled config has
        // been stored. The latch is counted down on the first such event.
        EventReporter.instance.addListener(9, (event, from, extra) -> {
            configUpdated.countDown();
            return false;
        });
        DuVideoAdSDK.init(RuntimeEnvironment.getApplication(),
                "{\"video\":[{\"pid\":101,\"fbid\":\"fb-101\",\"amid\":\"am-101\"}]}");
        assertTrue(configUpdated.await(10, TimeUnit.SECONDS));

        // Each getter reads back what init stored. The ids come from the init JSON, and the
        // channel priority, params and log level come from the server's settings.
        assertEquals("fb-101", VideoAdSdk.getFbid(101));
        assertEquals("am-101", VideoAdSdk.getAmid(101));
        assertEquals(Arrays.asList("facebook", "admobv"), VideoAdSdk.getChannelPriority(101));
        assertFalse(AdConfig.load(101).requiresConnectEvi("facebook"));
        assertEquals("lc", VideoAdSdk.getParams().get(0).getName());
        assertEquals(2, PrefsStore.getLogLevel());
        // A positive sync time shows the config pull finished and recorded its time. The last two
        // asserts show init also set up the disk cache and the image loader.
        assertTrue(VideoAdSdk.getClientSyncTime() > 0);
        assertTrue(CacheManager.getInstance().diskCache != null);
        assertTrue(ImageLoader.getInstance().isInited());
    }

    @Test
    public void networkChangeSetsTheFlagAndTellsTheBus() throws Exception {
        final CountDownLatch connected = new CountDownLatch(1);
        EventReporter.instance.addListener(8, (event, from, extra) -> {
            if ("CN_AVAILABLE".equals(from)) {
                connected.countDown();
            }
            return false;
        });
        // Cleared first, so the assertion below passes only if the broadcast's receiver sets it
        // again.
        NetworkStateReceiver.networkAvailable = false;
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Running the main looper delivers the connectivity broadcast. The receiver then sets the
        // flag and posts "CN_AVAILABLE" as event 8, which the listener above waits for.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(NetworkStateReceiver.networkAvailable);
        assertTrue(connected.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void settingsReachTheSdk() {
        // "test" turns debug mode on and "prod" turns it off again. Consent is set and read with a
        // null context. "gv" counts as a rainbow priority channel and "facebook" does not.
        DuVideoAdSDK.setEnvironment("test");
        assertTrue(VideoAdSdk.isDebugEnabled());
        DuVideoAdSDK.setEnvironment("prod");
        assertFalse(VideoAdSdk.isDebugEnabled());
        DuVideoAdSDK.setConsentStatus(null, true);
        assertTrue(DuVideoAdSDK.getConsentStatus(null));
        assertTrue(DuVideoAdSDK.isRainbowPriority("gv"));
        assertFalse(DuVideoAdSDK.isRainbowPriority("facebook"));
    }

    /** Inits with the placement's ids, lets the DU server give it its channels, and loads. */
    private DuVideoAd load(final int pid, String ids, final List<String> events, String... channels) throws Exception {
        // The priority must be on the server before init, because init blocks until the server has
        // given the placement its sid.
        server.videoPriority(pid, channels);
        init("{\"pid\":" + pid + "," + ids + "}", pid);
        DuVideoAd ad = listen(pid, events);
        ad.load();
        return ad;
    }

    /** Inits with the placements (the "video" array's objects), until the DU server gave each its channels. */
    private static void init(String placements, int... pids) throws Exception {
        // The placements are wrapped into the "video" array that init expects. A plain Activity is
        // then built and taken through its lifecycle, so a started activity exists before loading.
        DuVideoAdSDK.init(RuntimeEnvironment.getApplication(), "{\"video\":[" + placements + "]}");
        Robolectric.buildActivity(Activity.class).setup();
        for (int pid : pids) {
            // A pid is ready once its sid pref is stored. For example, init(..., 214, 215) waits
            // for key_vsdk_sid_214 and then for key_vsdk_sid_215.
            awaitWithClock(() -> PrefsStore.getString("key_vsdk_sid_" + pid, null) != null);
        }
    }

    /** The placement's ad, its listener recording the callbacks in events. */
    private static DuVideoAd listen(int pid, final List<String> events) {
        // The ad comes from DuVideoAdsManager for the test Application. Its listener writes each
        // callback to events, errors with their code, such as "error 204".
        DuVideoAd ad = DuVideoAdsManager.getVideoAd(RuntimeEnvironment.getApplication(), pid);
        ad.setListener(new DuVideoAdListener() {
            public void onAdStart() { events.add("start"); }
            public void onAdEnd(AdResult r) { events.add("end " + r.isSuccessfulView()); }
            public void onAdError(AdError e) { events.add("error " + e.getErrorCode()); }
            public void onAdPlayable() { events.add("playable"); }
            public void onAdClick() { events.add("click"); }
            public void onVideoCompleted() { events.add("completed"); }
            public void onAdClose() { events.add("close"); }
        });
        return ad;
    }

    private List<String> loadAndPlay(int pid, String ids, String... channels) throws Exception {
        // A synchronized list, because the callbacks and the polling condition inside
        // awaitWithClock may run on different threads.
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        DuVideoAd ad = load(pid, ids, events, channels);
        // Play only after "playable" has arrived and isAdPlayable agrees. The method returns once
        // "close" is recorded, so the caller gets the whole sequence to compare with PLAYED.
        awaitWithClock(() -> events.contains("playable"));
        assertTrue(ad.isAdPlayable());
        ad.playAd(RuntimeEnvironment.getApplication());
        awaitWithClock(() -> events.contains("close"));
        return events;
    }

    /** A stats post the DU server took: its key, and the event, sid and one field of its value. */
    private boolean reported(String key, String event, int sid, String field, int value) throws Exception {
        // Each post holds a "key" and a "value" that is itself JSON text, so the value is parsed
        // again to read its own key, sid and field. getString and getInt throw when a field is
        // absent, so such a post fails the check instead of being skipped. For example,
        // reported("facebook", "show", 201, "vs", 2) matches a post keyed "facebook" whose value
        // has key "show", sid 201 and vs 2.
        for (JSONObject post : server.getStats()) {
            JSONObject v = new JSONObject(post.getString("value"));
            if (post.getString("key").equals(key) && v.getString("key").equals(event)
                    && v.getInt("sid") == sid && v.getInt(field) == value) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void facebookChannelPlaysAndReportsTheShow() throws Exception {
        // A one-element array, so the anonymous callback can increment it.
        final int[] shows = new int[1];
        DuVideoAdSDK.setCallback(new DuVideoAdSDK.Callback() {
            public void onStartShow() { shows[0]++; }
            public void onClick(int placementId, String channel) { }
        });
        assertEquals(PLAYED, loadAndPlay(201, "\"fbid\":\"fb-201\"", "facebook"));
        // One play triggers onStartShow exactly once.
        assertEquals(1, shows[0]);
        // The callback is static to the SDK, so it is cleared here to keep it from counting shows
        // in later tests.
        DuVideoAdSDK.setCallback(null);
        // the rewarded show (vs 2) reaches the DU server's stats
        awaitWithClock(() -> reported("facebook", "show", 201, "vs", 2));
    }

    @Test
    public void admobChannelPlays() throws Exception {
        assertEquals(PLAYED, loadAndPlay(202, "\"amid\":\"am-202\"", "admobv"));
    }

    @Test
    public void admobLoadReachesThePlacementThatAskedForIt() throws Exception {
        // Both placements use the same "admobv" channel but have different amids. The second load
        // must reach its own listener, not the first placement's.
        server.videoPriority(214, "admobv");
        server.videoPriority(215, "admobv");
        init("{\"pid\":214,\"amid\":\"am-214\"},{\"pid\":215,\"amid\":\"am-215\"}", 214, 215);
        final List<String> first = Collections.synchronizedList(new ArrayList<String>());
        final List<String> second = Collections.synchronizedList(new ArrayList<String>());
        listen(214, first).load();
        awaitWithClock(() -> first.contains("playable"));
        // The second placement loads only after the first is playable. A result meant for 215 that
        // went to 214's listener would leave second empty, and the wait would fail.
        listen(215, second).load();
        awaitWithClock(() -> second.contains("playable"));
    }

    @Test
    public void appLovinChannelPlays() throws Exception {
        assertEquals(PLAYED, loadAndPlay(203, "\"applovin_zone_id\":\"zone-203\"", "applovinvideo"));
    }

    @Test
    public void unityChannelPlays() throws Exception {
        // ut_gid is the Unity game id, ut_pid the Unity placement of this DU placement
        assertEquals(PLAYED, loadAndPlay(206, "\"ut_gid\":\"game-206\",\"ut_pid\":\"rewardedVideo\"", "unity"));
    }

    @Test
    public void ironSourceChannelPlays() throws Exception {
        // Both the ironSource app key and its placement id come from the init JSON for pid 207.
        assertEquals(PLAYED, loadAndPlay(207, "\"ironsource_appkey\":\"key-207\",\"ironsource_id\":\"Rewarded\"",
                "ironsource"));
        // The channel's behavior stats post for "ise" must carry sid 207 and co 200.
        awaitWithClock(() -> reported("behavior", "ise", 207, "co", 200));
    }

    @Test
    public void ironSourcePlacementsEachGetAdsAndOnlyTheShownOneHearsThePlay() throws Exception {
        server.videoPriority(212, "ironsource");
        server.videoPriority(213, "ironsource");
        // Both placements share the app key and differ only in ironsource_id, so their ads must
        // stay apart.
        init("{\"pid\":212,\"ironsource_appkey\":\"key\",\"ironsource_id\":\"Home_Screen\"},"
                + "{\"pid\":213,\"ironsource_appkey\":\"key\",\"ironsource_id\":\"Store\"}", 212, 213);
        final List<String> home = Collections.synchronizedList(new ArrayList<String>());
        final List<String> store = Collections.synchronizedList(new ArrayList<String>());
        DuVideoAd homeAd = listen(212, home);
        homeAd.load();
        listen(213, store).load();
        // Both are loaded before either plays, so the play of 212 happens while 213 also holds a
        // playable ad.
        awaitWithClock(() -> home.contains("playable") && store.contains("playable"));

        homeAd.playAd(RuntimeEnvironment.getApplication());
        awaitWithClock(() -> home.contains("close"));
        assertTrue(home.containsAll(Arrays.asList("start", "completed", "end true")));
        // The play of 212 must not leak start or close callbacks to 213's listener.
        assertFalse(store.contains("start") || store.contains("close"));
    }

    @Test
    public void placementsWhoseAdsArriveTogetherBothBecomePlayable() throws Exception {
        server.videoPriority(210, "facebook");
        server.videoPriority(211, "facebook");
        init("{\"pid\":210,\"fbid\":\"fb-210\"},{\"pid\":211,\"fbid\":\"fb-211\"}", 210, 211);
        final List<String> first = Collections.synchronizedList(new ArrayList<String>());
        final List<String> second = Collections.synchronizedList(new ArrayList<String>());
        DuVideoAd ad1 = listen(210, first);
        DuVideoAd ad2 = listen(211, second);
        // the manager thread takes both arrivals in one go, as when the two channels fill at once
        final CountDownLatch bothArrived = new CountDownLatch(1);
        // The manager thread is blocked on the latch, so the arrivals for both placements queue
        // behind this task. They are then handled one right after the other once it is released.
        VideoChannelManager.getInstance().managerHandler.post(() -> {
            try {
                bothArrived.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        try {
            ad1.load();
            ad2.load();
            // Both fbve behavior posts with co 200 show that each placement's channel filled while
            // the manager thread was still blocked.
            awaitWithClock(() -> reported("behavior", "fbve", 210, "co", 200) && reported("behavior", "fbve", 211, "co", 200));
        } finally {
            // Released in finally, so a failed wait does not leave the manager thread blocked for
            // up to 20 s into later tests.
            bothArrived.countDown();
        }
        awaitWithClock(() -> first.contains("playable") && second.contains("playable"));
    }

    @Test
    public void waterfallFallsBackToTheNextChannel() throws Exception {
        // no AppLovin zone: that channel fails and Facebook serves the placement
        List<String> events = loadAndPlay(204, "\"fbid\":\"fb-204\"", "applovinvideo", "facebook");
        // Only the tail is compared with PLAYED, so anything recorded before the facebook play
        // does not affect the result.
        assertEquals(PLAYED, events.subList(events.size() - PLAYED.size(), events.size()));
        // The failed "applovinvideo" attempt still posts its aplve behavior stat, with co 204, for
        // sid 204.
        awaitWithClock(() -> reported("behavior", "aplve", 204, "co", 204));
    }

    @Test
    public void errorReachesTheAppWhenNoChannelFills() throws Exception {
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        // AppLovin without a zone fails, Facebook without an id is not asked
        DuVideoAd ad = load(205, "\"fbid\":\"\"", events, "applovinvideo", "facebook");
        // Waiting for the first event, then requiring it to be the only one, shows that no
        // "playable" came before the error.
        awaitWithClock(() -> !events.isEmpty());
        assertEquals(Collections.singletonList("error 204"), events);
        assertFalse(ad.isAdPlayable());
    }

    @Test
    public void adParcelKeepsItsTitleAndPlacement() {
        // Reading from an empty parcel gives a default instance to fill in.
        NativeAdParcel ad = NativeAdParcel.CREATOR.createFromParcel(Parcel.obtain());
        ad.title = "Ad 1";
        ad.placementId = 208;
        Parcel parcel = Parcel.obtain();
        ad.writeToParcel(parcel, 0);
        // Rewinds to the start. Without it the read would begin at the end of the written data.
        parcel.setDataPosition(0);
        NativeAdParcel copy = NativeAdParcel.CREATOR.createFromParcel(parcel);
        assertEquals("Ad 1", copy.title);
        assertEquals(208, copy.placementId);
    }

    /** Robolectric draws no TextureView: here a player view has its surface once it is on a window. */
    @Implements(TextureView.class)
    public static class ShadowWindowTextureView extends ShadowTextureView {
        /**
         * The TextureView this shadow belongs to.
         */
        @RealObject private TextureView view;

        @Implementation
        protected boolean isAvailable() {
            // Available exactly while the view is attached to a window, so the player's surface
            // appears once its activity's views are attached.
            return view.isAttachedToWindow();
        }
    }

    @Test
    @Config(shadows = ShadowWindowTextureView.class)
    public void downloadChannelCachesTheVideoAndPlaysIt() throws Exception {
        // The server now serves video ads for pid 208. DuAdNetwork is initialised with the same
        // pid, alongside the video SDK init that load runs.
        server.video(208);
        Context context = RuntimeEnvironment.getApplication();
        DuAdNetwork.init(context, "{\"video\":[{\"pid\":208}]}");
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        // An empty fbid with "download" as the only channel, so only the download channel serves
        // the placement.
        DuVideoAd ad = load(208, "\"fbid\":\"\"", events, "download");
        awaitWithClock(() -> events.contains("playable"));
        assertTrue(ad.isAdPlayable());

        // the host's media player: a 1 s video, prepared in 100 ms
        final List<DataSource> played = new ArrayList<>();
        // Each data source the player opens is recorded, so the test can check which file it
        // played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 100);
        });
        ad.playAd(context);
        // playAd only sends the intent. Robolectric does not start the activity, so the test takes
        // the intent and builds the player itself.
        awaitWithClock(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The "adData" extra is the key into VideoAdRegistry's map. It gives the parcel whose
        // videoCacheKey and callToAction the checks below use.
        NativeAdParcel parcel = VideoAdRegistry.getInstance().adsByKey.get(intent.getStringExtra("adData"));
        ActivityController<VideoFullScreenActivity> player =
                Robolectric.buildActivity(VideoFullScreenActivity.class, intent).setup();
        awaitWithClock(() -> events.contains("completed"));
        // The first source opened must be the cached file for the parcel's videoCacheKey, not a
        // remote URL.
        assertEquals(DataSource.toDataSource(context, Uri.fromFile(CacheManager.getInstance().getCachedFile(parcel.videoCacheKey))),
                played.get(0));

        // the ad's button clicks through, the skip view closes the player
        ArrayList<View> views = new ArrayList<>();
        // The call-to-action view is found by its text in the player's window. Clicking it adds
        // "click" to events.
        player.get().getWindow().getDecorView().findViewsWithText(views, parcel.callToAction, View.FIND_VIEWS_WITH_TEXT);
        views.get(0).performClick();
        // The content view's first child is the player's root layout. Every CountdownSkipView
        // among its children is clicked.
        ViewGroup root = (ViewGroup) ((ViewGroup) player.get().findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof CountdownSkipView) {
                root.getChildAt(i).performClick();
            }
        }
        assertTrue(player.get().isFinishing());
        // Taking the activity to destroyed lets the close reach the listener.
        player.pause().stop().destroy();
        awaitWithClock(() -> events.contains("close"));
        // In the first six events, "click" sits between "completed" and "end true", matching the
        // order of the actions above.
        assertEquals(Arrays.asList("playable", "start", "completed", "click", "end true", "close"), events.subList(0, 6));
        // start, complete and click reach the DU server's stats
        awaitWithClock(() -> reported("download", "show", 208, "vs", 1) && reported("download", "show", 208, "vs", 2)
                && reported("download", "show", 208, "vs", 3));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void forcedWatchingShowsTheCountdownAtTwoThirdsOfTheSkipView() throws Exception {
        // The setup is the same as the download test, but with a 10 s video, so the countdown is
        // still running when the skip view is drawn.
        server.video(219);
        Context context = RuntimeEnvironment.getApplication();
        DuAdNetwork.init(context, "{\"video\":[{\"pid\":219}]}");
        DuVideoAd ad = load(219, "\"fbid\":\"\"", new ArrayList<String>(), "download");
        awaitWithClock(ad::isAdPlayable);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 100));
        ad.playAd(context);
        awaitWithClock(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // a placement whose config forces watching: the player counts down instead of offering to skip
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().putExtra("FORCE_WATCHING", true);
        ActivityController<VideoFullScreenActivity> player =
                Robolectric.buildActivity(VideoFullScreenActivity.class, intent).setup();
        // Running the looper lets layout finish. Without it the skip view could still have zero
        // size, and createBitmap rejects a width or height of 0.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup root = (ViewGroup) ((ViewGroup) player.get().findViewById(android.R.id.content)).getChildAt(0);
        View skip = null;
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof CountdownSkipView) {
                skip = root.getChildAt(i);
            }
        }
        Bitmap drawn = Bitmap.createBitmap(skip.getWidth(), skip.getHeight(), Bitmap.Config.ARGB_8888);
        // GraphicsMode NATIVE makes this draw write real pixels, which the asserts below read.
        skip.draw(new Canvas(drawn));
        // the countdown circle stands around two thirds of the view's width, clear of its left edge
        assertEquals(0, drawn.getPixel(1, skip.getHeight() / 2));
        // Transparent pixels read as 0, so a non-zero pixel at two thirds of the width shows
        // something is drawn there. For example, a width of 90 gives x = 60.
        assertTrue(drawn.getPixel(skip.getWidth() * 2 / 3, skip.getHeight() / 2) != 0);
        player.pause().stop().destroy();
    }

    @Test
    public void downloadFollowsARedirectToTheVideo() throws Exception {
        // The cache is initialised for this test under the name "redirected".
        CacheManager.getInstance().init(RuntimeEnvironment.getApplication(), "redirected");
        final String[] key = new String[1];
        final CountDownLatch done = new CountDownLatch(1);
        // the connection leaves the redirect to the code, as it does between http and https
        HttpURLConnection.setFollowRedirects(false);
        try {
            // This path on the server answers with a redirect. onError also counts down, so a
            // failure shows up as a missing key and a failed size check, not as a 10 s hang.
            CacheManager.getInstance().download(server.getUrl() + "/files/moved_216001.mp4", new CacheManager.DownloadListener() {
                public void onProgress(int percent) { }
                public void onCompletion(String k, int totalLen, boolean fromCache) { key[0] = k; done.countDown(); }
                public void onError(Object error) { done.countDown(); }
            });
            assertTrue(done.await(10, TimeUnit.SECONDS));
        } finally {
            HttpURLConnection.setFollowRedirects(true);
        }
        // The downloaded file must be exactly 64 KiB, 65536 bytes.
        assertEquals(64 * 1024, CacheManager.getInstance().getCachedFile(key[0]).length());
    }

    @Test
    public void videoThatFailedOfflineIsDownloadedWhenTheNetworkReturns() throws Exception {
        server.video(217);
        // Video files for 217 fail while the ad data itself is still served.
        server.failVideos(217, true);
        DuAdNetwork.init(RuntimeEnvironment.getApplication(), "{\"video\":[{\"pid\":217}]}");
        server.videoPriority(217, "download");
        init("{\"pid\":217,\"fbid\":\"\"}", 217);
        // another file's download holds the download thread while the first ad's video waits behind it
        final CountDownLatch hold = new CountDownLatch(1);
        // onProgress blocks on hold for up to 20 s, keeping the download thread busy. The ad's own
        // video download queues behind it until hold is released.
        CacheManager.getInstance().download(server.getUrl() + "/files/video_218001.mp4", new CacheManager.DownloadListener() {
            public void onProgress(int percent) {
                try {
                    hold.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            public void onCompletion(String key, int totalLen, boolean fromCache) { }
            public void onError(Object error) { }
        });
        listen(217, new ArrayList<String>()).load();
        final NativeAdParcel[] first = new NativeAdParcel[1];
        // The assignment inside the condition keeps the parcel for the later wait on
        // downloadRetries. The ad counts as ready once it is registered with layout TYPE_TWO.
        awaitWithClock(() -> (first[0] = VideoAdRegistry.getInstance().adsByKey.get("log217001217001")) != null
                && first[0].layoutType == NativeAdParcel.AdLayoutType.TYPE_TWO);
        // the network goes while that download fails
        AdStatusChecker.enabled = false;
        try {
            hold.countDown();
            // With the status checker off while its video fails, the failure must still record
            // exactly one retry.
            awaitWithClock(() -> first[0].downloadRetries == 1);
        } finally {
            // Restored in finally, because the flag is static and would otherwise stay off for
            // later tests.
            AdStatusChecker.enabled = true;
        }
        server.failVideos(217, false);
        final String video = server.getUrl() + "/files/video_217001.mp4";
        // Each round posts event 8 with "CW_AVAILABLE" again, until the video's URL has a cache
        // key, so the retry after the network's return has a trigger on every round.
        awaitWithClock(() -> {
            EventReporter.instance.notifyListeners(8, "CW_AVAILABLE", null);
            return CacheManager.getInstance().getCachedKey(video) != null;
        });
    }

    @Test
    public void failedDownloadLeavesNothingToPlayUntilTheVideosComeBack() throws Exception {
        server.video(209);
        server.failVideos(209, true);
        DuAdNetwork.init(RuntimeEnvironment.getApplication(), "{\"video\":[{\"pid\":209}]}");
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        DuVideoAd ad = load(209, "\"fbid\":\"\"", events, "download");
        // every video fails to download: the channel asks the DU server for other ads
        awaitWithClock(() -> server.getAdRequests().size() >= 2);
        // No callback at all, not even an error, while nothing can be played.
        assertEquals(Collections.emptyList(), events);
        assertFalse(ad.isAdPlayable());
        // the failed downloads left the cache open: once the videos are served, a later round caches one
        server.failVideos(209, false);
        // This wait depends on a later round running by itself once the videos are served. The
        // test makes no new load call.
        awaitWithClock(() -> events.contains("playable"));
        assertTrue(ad.isAdPlayable());
    }
}
