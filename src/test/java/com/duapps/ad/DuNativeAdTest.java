/*
 * Tests the DU native ad code against the local DU ad server that DuServerTest starts and stops
 * around each test. Before each test, native pids 101 to 103 and video pid 201 are registered and
 * the channel is set to "store". The server answers a known pid with ads titled "Ad n of pid p",
 * records each request's parameters and each stat event, and can be told to fail or return nothing
 * for a pid. Listener calls land in events, which starts empty in every test because JUnit builds
 * a new instance per test, and await drives the main looper until a condition holds.
 */
package com.duapps.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;

import com.duapps.ad.base.DuAdNetwork;
import com.duapps.ad.base.PackageAddReceiver;
import com.duapps.ad.base.PidConfig;
import com.duapps.ad.entity.base.NativeAdData;
import com.duapps.ad.manager.AdLoadListener;
import com.duapps.ad.manager.AdLoader;
import com.duapps.ad.stats.StatsReporter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DuNativeAdTest extends DuServerTest {
    private Application app;
    private final List<String> events = new ArrayList<>();

    @Before
    public void init() {
        app = RuntimeEnvironment.getApplication();
        DuAdNetwork.init(app, "{\"native\":[{\"pid\":101},{\"pid\":102},{\"pid\":103}],\"video\":[{\"pid\":201}]}");
        // The loader test reads this value back from the first request as its lc parameter.
        DuAdNetwork.setChannel("store");
    }

    @Test
    public void initRegistersTheNativeAndVideoPids() {
        PidConfig config = PidConfig.getInstance(app);
        assertTrue(config.hasPid(101));
        assertTrue(config.hasPid(201));
        assertFalse(config.hasPid(999));
    }

    @Test
    public void adLoaderAnswersWithTheAdsTheServerReturned() throws Exception {
        final List<NativeAdData> loaded = new ArrayList<>();
        // The last argument matches the three ads asserted below.
        AdLoader loader = new AdLoader(app, 101, 3);
        loader.setListener(new AdLoadListener() {
            @Override
            public void onAdsLoaded(List<NativeAdData> ads) {
                loaded.addAll(ads);
            }

            @Override
            public void onError(AdError error) {
                events.add("error " + error.getErrorCode());
            }
        });
        loader.start();
        // Waiting on either list lets an error end the wait at once instead of running to the ten
        // second timeout.
        await(() -> !loaded.isEmpty() || !events.isEmpty());

        assertEquals(3, loaded.size());
        assertEquals("Ad 2 of pid 101", loaded.get(1).getTitle());
        // Request parameters are recorded as strings, so the pid compares as "101".
        assertEquals("101", server.getAdRequests().get(0).get("pid"));
        assertEquals("store", server.getAdRequests().get(0).get("lc"));
    }

    @Test
    public void loadDeliversOneAdAndAClickOpensItsLink() throws Exception {
        DuNativeAd ad = new DuNativeAd(app, 102);
        ad.setMobulaAdListener(recorder(events));
        ad.setProcessClickCallback(new DuClickCallback() {
            @Override
            public void onPreClick() {
                events.add("preClick");
            }

            @Override
            public void onFinish() {
                events.add("finish");
            }
        });
        ad.load();
        await(() -> !events.isEmpty());

        assertEquals("loaded", events.get(0));
        assertEquals("Ad 1 of pid 102", ad.getTitle());
        assertEquals("Description of ad 102001", ad.getShortDesc());
        assertEquals("Install", ad.getCallToAction());
        // 102001 is the id of ad 1 of pid 102, and both asset URLs end with file names built from
        // it.
        assertTrue(ad.getIconUrl().endsWith("/files/icon_102001.png"));
        assertTrue(ad.getImageUrl().endsWith("/files/image_102001.png"));
        assertEquals(4.5f, ad.getRatings(), 0.01f);

        View view = new View(app);
        ad.registerViewForInteraction(view);
        view.performClick();
        // All four entries are present right after performClick, so the whole chain runs
        // synchronously: the pre-click callback, the listener's click, then finish.
        assertEquals("[loaded, preClick, click, finish]", events.toString());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("https://example.com/ad/102001", opened.getDataString());
        // Only the stat upload arrives later, which is why it alone needs await.
        await(() -> hasStat("click"));

        ad.unregisterView();
        view.performClick();
        // After unregisterView the same click adds nothing, so events keeps its four entries.
        assertEquals(4, events.size());
        ad.destory();
    }

    @Test
    public void fillCachesAdsThatGetCacheAdHandsOutOneByOne() throws Exception {
        DuNativeAd ad = new DuNativeAd(app, 103, 2);
        assertFalse(ad.isHasCached());
        ad.fill();
        // fill completes asynchronously, and the cache flag turns true once ads are in.
        await(ad::isHasCached);

        DuNativeAd first = ad.getCacheAd();
        DuNativeAd second = ad.getCacheAd();
        assertEquals("Ad 1 of pid 103", first.getTitle());
        assertEquals("Ad 2 of pid 103", second.getTitle());
        // The cache held exactly the two ads the constructor's 2 allowed, handed out in server
        // order. A third call returns null, and the flag goes back to false.
        assertNull(ad.getCacheAd());
        assertFalse(ad.isHasCached());
    }

    @Test
    public void errorsReachTheListener() throws Exception {
        server.fail(102);
        server.empty(103);
        DuNativeAd failing = new DuNativeAd(app, 102);
        failing.setMobulaAdListener(recorder(events));
        failing.load();
        // Waiting for the first error before starting the second load fixes the order of the two
        // entries.
        await(() -> events.size() == 1);
        DuNativeAd empty = new DuNativeAd(app, 103);
        empty.setMobulaAdListener(recorder(events));
        empty.load();
        await(() -> events.size() == 2);

        assertEquals("[error " + AdError.SERVER_ERROR_CODE + ", error " + AdError.NO_FILL_ERROR_CODE + "]",
                events.toString());
    }

    @Test
    public void anUnknownPidAsksNothingOfTheServer() throws Exception {
        DuNativeAd ad = new DuNativeAd(app, 999);
        ad.setMobulaAdListener(recorder(events));
        ad.load();
        // With no event to wait for, a short sleep and one idle give a stray request or callback
        // time to show up before the checks for their absence.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(server.getAdRequests().isEmpty());
        assertTrue(events.isEmpty());
        ad.destory();
    }

    @Test
    public void anAdLoaderForAnUnknownPidStartsAndReleasesQuietly() {
        // No listener is set. The test passes as long as start and release throw nothing.
        AdLoader loader = new AdLoader(app, 999, 1);
        loader.start();
        loader.release();
    }

    @Test
    public void installOfAPromotedPackageAndCloseAreReported() throws Exception {
        DuNativeAd ad = new DuNativeAd(app, 101);
        ad.setMobulaAdListener(recorder(events));
        ad.load();
        await(() -> !events.isEmpty());

        // The package name matches ad 101001, the first ad of the pid just loaded.
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, android.net.Uri.parse("package:com.example.app101001"));
        assertTrue(shadowOf(app).hasReceiverForIntent(added));
        // The receiver is called directly instead of through a broadcast, and its install stat is
        // awaited below together with the close stat.
        new PackageAddReceiver().onReceive(app, added);
        StatsReporter.reportClose(app, 101);
        await(() -> hasStat("install") && hasStat("close"));
    }

    @Test
    public void limitAdTrackingKeepsTheAdvertisingIdOutOfTheRequests() throws Exception {
        app.getSharedPreferences("gms_advertising_id", 0).edit().putBoolean("limit_ad_tracking", true).commit();
        // the Play services id service, asked when the client gives no id: it too says tracking is limited
        Binder service = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                reply.writeNoException();
                // Code 1 asks for the id string, and every other code gets the int reply.
                if (code == 1) {
                    reply.writeString("service-id");
                } else {
                    reply.writeInt(1); // limit ad tracking on
                }
                return true;
            }
        };
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms"),
                new ComponentName("com.google.android.gms", "AdvertisingIdService"), service);
        new AdLoader(app, 101, 1).start();
        await(() -> !server.getAdRequests().isEmpty());
        // Both the stored flag and the service say tracking is limited, and the first request
        // carries no goid parameter.
        assertFalse(server.getAdRequests().get(0).containsKey("goid"));
    }

    /**
     * True when any stat event the server recorded has this key, whatever its value.
     */
    private boolean hasStat(String key) {
        for (JSONObject event : server.getStats()) {
            if (key.equals(event.optString("key"))) {
                return true;
            }
        }
        return false;
    }
}
