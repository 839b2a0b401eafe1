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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SyretorLoadTest extends SyretorTestBase {

    @Test
    public void loadsOneAdFromEachNetwork() throws Exception {
        DuAdServer du = DuAdServer.start();
        try {
            init(adList(position("feed", 0,
                    source("admob", "", "ca-app-pub-1/2", 0, 1),
                    source("facebook", "", "fb_1", 0, 1),
                    source("duapps", "", "137001", 0, 1),
                    source("pubnative", "tok", "z1", 0, 1),
                    source("smaato", "pub", "s1", 0, 1),
                    source("iomobi", "pub", "i1", 0, 1))));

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
            if (!(ad instanceof FacebookAd)) {
                assertTrue(ad.displayIcon(new ImageView(context)));
                assertTrue(ad.displayImage(new ImageView(context)));
            }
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
        init(adList(position("mixed", 0, source("pubnative", "tok", "z1", 1, 0), source("admob", "", "unit", 0, 1)),
                position("api", 0, source("pubnative", "tok", "z1", 1, 0), source("smaato", "pub", "s1", 0, 1))));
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
        AdLoader loader = SyretorAdLoader.loadNativeAd(context, "feed", 1, configs(new PubnativeConfigImpl()),
                false, events);
        assertNotNull(loader);
        loader.onDestroy();

        await(() -> server.requests().stream().anyMatch(r -> r.startsWith("/img/")));
        Thread.sleep(200);
        await(() -> true);
        assertTrue(events.ads.isEmpty());
        assertFalse(events.ended);
    }
}
