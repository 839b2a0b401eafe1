/*
 * Runs native-ad loads end to end against the local server, and against a DuAdServer for duapps.
 * The tests cover one ad from each network, falling through from a failed source to the next, a
 * destroyed loader that must deliver nothing, and ImageCacheManager serving several threads that
 * cache the same image. Most loads go through the base class's load, which waits for onAdLoadEnd,
 * so each assertion sees a finished load.
 */
package com.syretor.android.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;

import com.syretor.android.ad.loader.admob.AdMobAd;
import com.syretor.android.ad.loader.admob.AdmobConfigImpl;
import com.duapps.stub.DuAdServer;
import com.syretor.android.ad.loader.duapps.DuappAd;
import com.syretor.android.ad.loader.duapps.DuappConfigImpl;
import com.syretor.android.ad.loader.api.iomobi.IOmobiAd;
import com.syretor.android.ad.loader.api.iomobi.IOmobiConfigImpl;
import com.syretor.android.ad.loader.api.pubnative.PubnativeAd;
import com.syretor.android.ad.loader.api.pubnative.PubnativeConfigImpl;
import com.syretor.android.ad.loader.api.smaato.SmaatoAd;
import com.syretor.android.ad.loader.api.smaato.SmaatoConfigImpl;
import com.syretor.android.ad.loader.facebook.FacebookAd;
import com.syretor.android.ad.loader.facebook.FacebookConfigImpl;
import com.syretor.android.ad.http.HttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class SyretorLoadTest extends SyretorTestBase {

    @Test
    public void loadsOneAdFromEachNetwork() throws Exception {
        // Duapps ads come from their own server, which is stopped in finally so a failed load does
        // not leave it running into later tests.
        DuAdServer du = DuAdServer.start();
        try {
            init(adList(position("feed", 0,
                    source("admob", "", "ca-app-pub-1/2", 0, 1),
                    source("facebook", "", "fb_1", 0, 1),
                    source("duapps", "", "137001", 0, 1),
                    source("pubnative", "tok", "z1", 0, 1),
                    source("smaato", "pub", "s1", 0, 1),
                    source("iomobi", "pub", "i1", 0, 1))));

            // Asks for six ads with one config per network, matching the six sources.
            load("feed", 6, new AdmobConfigImpl(), new FacebookConfigImpl(), new DuappConfigImpl(),
                    new PubnativeConfigImpl(), new SmaatoConfigImpl(), new IOmobiConfigImpl());
        } finally {
            du.stop();
        }

        assertEquals(6, events.ads.size());
        Set<Class<?>> types = new HashSet<>();
        for (Ad ad : events.ads) {
            types.add(ad.getClass());
            assertFalse(ad.getTitle().isEmpty());
            assertFalse(ad.getDescription().isEmpty());
            assertFalse(ad.getCallToAction().isEmpty());
            // Facebook ads are left out of the icon and image checks; each other network must bind
            // both to an ImageView.
            if (!(ad instanceof FacebookAd)) {
                assertTrue(ad.displayIcon(new ImageView(context)));
                assertTrue(ad.displayImage(new ImageView(context)));
            }
            // Clicking a plain view registered with the duapps ad must reach the tracker as
            // clicked:feed:duapps.
            if (ad instanceof DuappAd) {
                View view = new View(context);
                ad.registerView(view);
                view.performClick();
            }
        }
        assertTrue(types.containsAll(Arrays.asList(AdMobAd.class, FacebookAd.class, DuappAd.class,
                PubnativeAd.class, SmaatoAd.class, IOmobiAd.class)));
        assertTrue(events.tracked.contains("completed:feed:smaato"));
        assertTrue(events.tracked.contains("clicked:feed:duapps"));
    }

    @Test
    public void failedSourceFallsThroughAndAllFailedReportsFail() throws Exception {
        // In both positions pubnative comes first, through quota 1 and weight 0, and is followed
        // by a network on weight 1.
        init(adList(position("mixed", 0, source("pubnative", "tok", "z1", 1, 0), source("admob", "", "unit", 0, 1)),
                position("api", 0, source("pubnative", "tok", "z1", 1, 0), source("smaato", "pub", "s1", 0, 1))));
        // With the server down, the mixed position falls through to AdMob, which still loads. The
        // all-API position fails on both sources and ends with a single onAdLoadFail.
        server.stop();

        load("mixed", 1, new PubnativeConfigImpl(), new AdmobConfigImpl());
        assertEquals(1, events.ads.size());
        assertTrue(events.ads.get(0) instanceof AdMobAd);

        load("api", 1, new PubnativeConfigImpl(), new SmaatoConfigImpl());
        assertTrue(events.ads.isEmpty());
        assertEquals(1, events.fails);
    }

    @Test
    public void destroyedLoaderStaysSilent() throws Exception {
        init(adList(position("feed", 0, source("pubnative", "tok", "z1", 0, 1))));
        // Calls loadNativeAd directly rather than load, because the loader must be destroyed
        // before the load ends.
        AdLoader loader = SyretorAdLoader.loadNativeAd(context, "feed", 1, configs(new PubnativeConfigImpl()),
                false, events);
        assertNotNull(loader);
        loader.onDestroy();

        // An /img/ request shows that the ad response arrived and that the work went on after
        // onDestroy.
        await(() -> server.requests().stream().anyMatch(r -> r.startsWith("/img/")));
        // The sleep lets background work finish, and await(() -> true) idles the main looper once
        // so any posted callbacks run before the checks.
        Thread.sleep(200);
        await(() -> true);
        assertTrue(events.ads.isEmpty());
        assertFalse(events.ended);
    }

    @Test
    public void threadsCachingOneImageDownloadItOneAtATime() throws Exception {
        final List<String> downloads = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch[] finish = {new CountDownLatch(1), new CountDownLatch(1)};
        // Replaces the network layer. get returns null, and downloadFile records each URL, blocks
        // the first two calls on their latches, throws on the first and creates the file on the
        // second.
        HttpClient.setNetAPI(new NetAPIInterface() {
            public String get(String url, HashMap<String, String> headers) { return null; }
            public File downloadFile(String url, HashMap<String, String> headers, File file) throws Exception {
                // n is read before the add, so the first call sees 0 and the second sees 1; any
                // later call skips the latches.
                int n = downloads.size();
                downloads.add(url);
                if (n < 2) finish[n].await();
                if (n == 0) throw new IOException("first download fails");
                file.createNewFile();
                return file;
            }
        });
        Thread[] threads = new Thread[3];
        for (int i = 0; i < 3; i++) {
            // All three threads cache the same URL.
            threads[i] = new Thread(() -> ImageCacheManager.cacheImage(context, "http://img.example.com/1.png"));
        }
        // the first fails while the second waits, then the second downloads
        threads[0].start();
        await(() -> downloads.size() == 1);
        threads[1].start();
        // WAITING shows that thread 1 is blocked behind thread 0's download instead of downloading
        // alongside it.
        await(() -> threads[1].getState() == Thread.State.WAITING);
        finish[0].countDown();
        await(() -> downloads.size() == 2);
        // a third one meanwhile waits its turn and then takes the downloaded file
        threads[2].start();
        // Thread 2 may already have finished, so either state lets the test go on.
        await(() -> threads[2].getState() == Thread.State.WAITING || !threads[2].isAlive());
        finish[1].countDown();
        threads[2].join();
        // Only two downloads ran: the failed one and thread 1's, whose file thread 2 reused.
        assertEquals(2, downloads.size());
    }
}
