/*
 * Runs the Syretor mediation loader end to end against two local servers: AdApiServer, whose
 * netAPI is handed to the loader, and DuAdServer. A placement JSON built from source strings sets
 * up position "feed" with six ad sources. loadNativeAd then asks the six network configs with a
 * count of 6, and the listener collects the ads into loaded while the test idles the main looper
 * until onAdLoadEnd. The first loaded ad is bound to a SyretorAdView with a title child and an
 * icon child, then shown and clicked. The results are printed rather than asserted.
 */
package com.syretor.android.ad.examples;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.syretor.android.ad.Ad;
import com.syretor.android.ad.AdConfig;
import com.syretor.android.ad.AdLoaderConfig;
import com.syretor.android.ad.OnAdListener;
import com.syretor.android.ad.SyretorAdLoader;
import com.syretor.android.ad.SyretorAdView;
import com.duapps.stub.DuAdServer;
import com.syretor.android.ad.loader.admob.AdmobConfigImpl;
import com.syretor.android.ad.loader.api.iomobi.IOmobiConfigImpl;
import com.syretor.android.ad.loader.api.pubnative.PubnativeConfigImpl;
import com.syretor.android.ad.loader.api.smaato.SmaatoConfigImpl;
import com.syretor.android.ad.loader.duapps.DuappConfigImpl;
import com.syretor.android.ad.loader.facebook.FacebookConfigImpl;
import com.syretor.stub.AdApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Syretor mediation: init with a placement JSON, load native ads through the waterfall, show one. */
@RunWith(RobolectricTestRunner.class)
public class SyretorAdExample {

    // one placement "feed": the pubnative source by quota first, then the others by weight
    private static final String ANY = "\"target_version\":{\"content\":\"\",\"state\":2},"
            + "\"target_country\":{\"content\":\"\",\"state\":2}";

    /**
     * Each of ad_id, ad_quota and ad_weight is a one-entry array whose entry carries the ANY
     * targeting. For example, source("iomobi", "pub-7", "zone-3", 0, 2) gives token pub-7, zone
     * zone-3, quota value 0 and weight value 2.
     */
    private static String source(String id, String token, String zone, int quota, int weight) {
        return "{\"ad_source_id\":\"" + id + "\",\"ad_id\":[{" + ANY + ",\"ad_source_token\":\"" + token
                + "\",\"ad_zone_id\":\"" + zone + "\"}],\"ad_quota\":[{" + ANY + ",\"value\":" + quota
                + "}],\"ad_weight\":[{" + ANY + ",\"value\":" + weight + "}]}";
    }

    @Test
    public void loadAndShowNativeAds() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AdApiServer apis = AdApiServer.start();
        DuAdServer du = DuAdServer.start();
        // Only pubnative has a nonzero quota (1), and its weight is 0. The other sources have
        // quota 0 and weights 3, 2, 1, 1 and 1 in list order.
        String placements = "{\"ad_list\":[{\"ad_position\":\"feed\",\"ad_position_attribute\":"
                + "{\"show_distance\":0,\"show_times\":\"\"},\"ad_content\":{\"ad_source\":["
                + source("pubnative", "app-token", "2", 1, 0) + ","
                + source("smaato", "1100042525", "130626426", 0, 3) + ","
                + source("iomobi", "pub-7", "zone-3", 0, 2) + ","
                + source("admob", "", "ca-app-pub-3940256099942544/2247696110", 0, 1) + ","
                + source("facebook", "", "123456789_987654321", 0, 1) + ","
                + source("duapps", "", "137001", 0, 1) + "]}}]}";

        AdLoaderConfig config = new AdLoaderConfig();
        config.removalRepeated = true;
        SyretorAdLoader.init(context, config, placements, true, apis.netAPI());
        System.out.println("placement feed configured: " + SyretorAdLoader.hasAdSources(context, "feed"));

        // These are final holders because the anonymous listener writes to them, and the
        // one-element array serves as a mutable flag.
        final List<Ad> loaded = new ArrayList<>();
        final boolean[] ended = {false};
        List<AdConfig> networks = new ArrayList<AdConfig>(Arrays.asList(new PubnativeConfigImpl(),
                new SmaatoConfigImpl(), new IOmobiConfigImpl(), new AdmobConfigImpl(), new FacebookConfigImpl(), new DuappConfigImpl()));
        SyretorAdLoader.loadNativeAd(context, "feed", 6, networks, false, new OnAdListener() {
            @Override public void onAdLoaded(List<Ad> ads) { loaded.addAll(ads); }
            @Override public void onAdLoadFail() { System.out.println("no ad"); }
            @Override public void onAdLoadEnd() { ended[0] = true; }
            @Override public void onAdClick(Ad ad) { System.out.println("clicked: " + ad.getTitle()); }
        });
        // Runs at most 1000 passes of idle plus a 10 ms sleep, about ten seconds of real time. If
        // onAdLoadEnd never fires, the loop simply ends and the test carries on.
        for (int i = 0; i < 1000 && !ended[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        for (Ad ad : loaded) {
            System.out.println(ad.getClass().getSimpleName() + ": " + ad.getTitle() + " | "
                    + ad.getDescription() + " | " + ad.getCallToAction());
        }

        SyretorAdView view = new SyretorAdView(context);
        TextView title = new TextView(context);
        // Ids 1 and 2 are how displayTitle and displayIcon below find these two children.
        title.setId(1);
        ImageView icon = new ImageView(context);
        icon.setId(2);
        view.addView(title);
        view.addView(icon);
        // loaded.get(0) throws if no ad arrived before the wait ended.
        view.setAd(loaded.get(0));
        view.displayTitle(1);
        view.displayIcon(2);
        // onShow follows registerView, and the print after it reads back what the view filled into
        // the title and the icon.
        view.registerView();
        view.onShow();
        System.out.println("shown: " + title.getText() + ", icon shown: " + (icon.getDrawable() != null));
        view.performClick();
        apis.stop();
        du.stop();
    }
}
