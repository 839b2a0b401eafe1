/*
 * Checks how a position picks among its sources over repeated loads. A source with a quota is
 * tried before weighted ones until that many impressions are shown. A show distance makes loads
 * after an impression fail without any /oapi/ request. removalRepeated drops repeated ads from a
 * single load.
 */
package com.syretor.android.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syretor.android.ad.loader.api.pubnative.PubnativeAd;
import com.syretor.android.ad.loader.api.pubnative.PubnativeConfigImpl;
import com.syretor.android.ad.loader.api.smaato.SmaatoAd;
import com.syretor.android.ad.loader.api.smaato.SmaatoConfigImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyretorWaterfallTest extends SyretorTestBase {

    @Test
    public void quotaSourceComesFirstUntilItsQuotaIsShown() throws Exception {
        // Smaato has weight 5 and no quota; pubnative has quota 1 and weight 0.
        init(adList(position("feed", 0, source("smaato", "pub", "s1", 0, 5), source("pubnative", "tok", "z1", 1, 0))));

        load("feed", 1, new SmaatoConfigImpl(), new PubnativeConfigImpl());
        assertTrue(events.ads.get(0) instanceof PubnativeAd);
        // One impression uses up pubnative's quota of 1, so the next load passes to smaato.
        events.ads.get(0).recordImpression();

        load("feed", 1, new SmaatoConfigImpl(), new PubnativeConfigImpl());
        assertTrue(events.ads.get(0) instanceof SmaatoAd);
    }

    @Test
    public void showDistanceSkipsLoadsAfterAShow() throws Exception {
        // With show distance 2, the two loads after an impression fail, and the third one sends
        // requests again.
        init(adList(position("feed", 2, source("smaato", "pub", "s1", 0, 1))));

        load("feed", 1, new SmaatoConfigImpl());
        events.ads.get(0).recordImpression();
        long requests = adRequests();

        assertEquals(1, load("feed", 1, new SmaatoConfigImpl()).fails);
        assertEquals(1, load("feed", 1, new SmaatoConfigImpl()).fails);
        assertEquals(requests, adRequests());
        assertEquals(1, load("feed", 1, new SmaatoConfigImpl()).ads.size());
    }

    private long adRequests() {
        return server.requests().stream().filter(r -> r.startsWith("/oapi/")).count();
    }

    @Test
    public void repeatedAdsAreDroppedWhenRemovalIsOn() throws Exception {
        // Three zone ids, two of them s1, give three ads when three are asked for.
        AdLoaderConfig config = init(adList(position("feed", 0, source("smaato", "pub", "s1,s1,s2", 0, 1))));

        assertEquals(3, load("feed", 3, new SmaatoConfigImpl()).ads.size());

        config.removalRepeated = true;
        // With removal on, the repeated s1 ad is dropped, leaving 2, and onAdRepeated is reported
        // for smaato.
        assertEquals(2, load("feed", 3, new SmaatoConfigImpl()).ads.size());
        assertTrue(events.tracked.contains("repeated:feed:smaato"));
    }
}
