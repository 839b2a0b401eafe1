/*
 * Gives each test a new local ad server, singletons reset by reflection, and one Events object
 * that records both the load listener and the tracker. Tests build the ad_list JSON with adList,
 * position and source, and pass it to init. They then call load, which clears the records, starts
 * a load and waits in await until onAdLoadEnd. await keeps polling the main looper so that
 * callbacks posted there run.
 */
package com.syretor.android.ad;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.syretor.android.ad.config.AdPreferences;
import com.syretor.android.ad.storage.AdConfigDatabase;
import com.syretor.stub.AdApiServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Per test: a fresh ad API stand-in, fresh syretor singletons, and recorders for the app's callbacks. */
public abstract class SyretorTestBase {

    protected Context context;
    protected AdApiServer server;
    protected final Events events = new Events();

    @Before
    public void setUpSyretor() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = AdApiServer.start();
        // Nulls the cached instances so this test gets a database and preferences bound to its own
        // application, not ones left over from an earlier test. This has to happen before init
        // runs.
        clearStatic(AdConfigDatabase.class, "instance");
        clearStatic(AdPreferences.class, "instance");
        // The same Events object is the tracker here and the listener in load, so tracked strings
        // and load results land in one place.
        SyretorAdLoader.setAdTracker(events);
    }

    @After
    public void tearDownSyretor() {
        server.stop();
    }

    /**
     * Sets a private static field to null through reflection. getDeclaredField throws if the name
     * does not exist, which fails setup.
     */
    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * Passes the fourth argument as true and uses the server's netAPI, so requests go to the local
     * server. The config is returned so tests can change flags such as removalRepeated afterwards.
     */
    protected AdLoaderConfig init(String adList) {
        AdLoaderConfig config = new AdLoaderConfig();
        config.debug = true;
        SyretorAdLoader.init(context, config, adList, true, server.netAPI());
        return config;
    }

    /** {"ad_list":[positions]} */
    protected static String adList(String... positions) {
        return "{\"ad_list\":[" + String.join(",", positions) + "]}";
    }

    /**
     * show_times is always empty, and showDistance is written as a bare number.
     */
    protected static String position(String name, long showDistance, String... sources) {
        return "{\"ad_position\":\"" + name + "\",\"ad_position_attribute\":{\"show_distance\":" + showDistance
                + ",\"show_times\":\"\"},\"ad_content\":{\"ad_source\":[" + String.join(",", sources) + "]}}";
    }

    /** a source for every app version and country */
    protected static String source(String id, String token, String zoneIds, int quota, int weight) {
        String any = "\"target_version\":{\"content\":\"\",\"state\":2},\"target_country\":{\"content\":\"\",\"state\":2}";
        // zoneIds goes in as one string, so a comma list such as s1,s1,s2 stays a single
        // ad_zone_id value.
        return "{\"ad_source_id\":\"" + id + "\",\"ad_id\":[{" + any + ",\"ad_source_token\":\"" + token
                + "\",\"ad_zone_id\":\"" + zoneIds + "\"}],\"ad_quota\":[{" + any + ",\"value\":" + quota
                + "}],\"ad_weight\":[{" + any + ",\"value\":" + weight + "}]}";
    }

    protected static List<AdConfig> configs(AdConfig... configs) {
        // Copies into an ArrayList, since Arrays.asList alone gives a fixed-size list.
        return new ArrayList<>(Arrays.asList(configs));
    }

    /** runs the main looper until the condition holds */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 10 seconds; fail throws, which also ends the loop.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Drains the main looper on each pass so callbacks posted there can change the
            // condition. The 10 ms sleep leaves time for background threads.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** loads native ads and waits for the end of the load */
    protected Events load(String position, int count, AdConfig... configs) throws InterruptedException {
        // Clears first so the returned records hold only this load.
        events.clear();
        SyretorAdLoader.loadNativeAd(context, position, count, configs(configs), false, events);
        await(() -> events.ended);
        return events;
    }

    /** OnAdListener and AdTracker calls, recorded */
    public static class Events implements OnAdListener, AdTracker {
        public final List<Ad> ads = new ArrayList<>();
        public final List<Ad> clicks = new ArrayList<>();
        public final List<String> tracked = new ArrayList<>();
        public int fails;
        /**
         * Volatile so that a write from any thread is seen by the polling in await.
         */
        public volatile boolean ended;

        /**
         * clicks is not cleared, so it collects clicks across all loads within one test.
         */
        void clear() {
            ads.clear();
            tracked.clear();
            fails = 0;
            ended = false;
        }

        @Override public void onAdLoaded(List<Ad> loaded) { ads.addAll(loaded); }
        @Override public void onAdLoadFail() { fails++; }
        @Override public void onAdLoadEnd() { ended = true; }
        @Override public void onAdClick(Ad ad) { clicks.add(ad); }
        /**
         * Tracker calls become strings of the form kind:position or kind:position:source, such as
         * impression:feed:iomobi; the count arguments are dropped.
         */
        @Override public void onAdLoadInvoke(String p) { tracked.add("invoke:" + p); }
        @Override public void onAdLoadStart(String p) { tracked.add("start:" + p); }
        @Override public void onAdLoad(String p, String s, int n) { tracked.add("load:" + p + ":" + s); }
        @Override public void onAdRepeated(String p, String s, int n) { tracked.add("repeated:" + p + ":" + s); }
        @Override public void onAdLoadCompleted(String p, String s, int n) { tracked.add("completed:" + p + ":" + s); }
        @Override public void onAdImpression(String p, String s) { tracked.add("impression:" + p + ":" + s); }
        @Override public void onAdClicked(String p, String s) { tracked.add("clicked:" + p + ":" + s); }
    }
}
