/*
 * Tests DU native ads for pids that also have an Audience Network id, using the local DU server
 * from DuServerTest. The init JSON gives pid 301 the fbid "fb_301", pid 302 an empty fbid and pid
 * 303 none, so the tests can compare an Audience Network source, a blank one and the DU server
 * alone. loadedAd loads an ad and returns after the listener's next entry in events. The media
 * view and the ad choices view are then given such ads, and hasStat checks the server's stats by
 * key and pid.
 */
package com.duapps.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.View;

import com.duapps.ad.base.DuAdNetwork;
import com.duapps.ad.entity.FacebookNativeAd;
import com.duapps.ad.entity.base.NativeAdData;
import com.duapps.ad.manager.AdLoadListener;
import com.duapps.ad.manager.AdLoader;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.MediaView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** DU native ads from Audience Network: pids whose init entry has an "fbid". */
@RunWith(RobolectricTestRunner.class)
public class FacebookNativeAdTest extends DuServerTest {
    private Application app;
    private final List<String> events = new ArrayList<>();

    @Before
    public void init() {
        app = RuntimeEnvironment.getApplication();
        DuAdNetwork.init(app, "{\"native\":[{\"pid\":301,\"fbid\":\"fb_301\"},{\"pid\":302,\"fbid\":\"\"},{\"pid\":303}]}");
    }

    @Test
    public void anFbidPidLoadsTheAudienceNetworkAdFirstWithItsStats() throws Exception {
        DuNativeAd ad = loadedAd(301);
        // The ad comes from the Audience Network source rather than the DU server, and its title
        // carries the fbid.
        assertEquals(NativeAdData.CHANNEL_TYPE_FACEBOOK, ad.getAdData().getAdType());
        assertEquals("Audience Network ad fb_301", ad.getTitle());

        View view = new View(app);
        ad.registerViewForInteraction(view);
        view.performClick();
        assertEquals("[loaded, click]", events.toString());
        // Both stats carry the value {"pid":301}, which hasStat matches exactly.
        await(() -> hasStat("fb_show", 301) && hasStat("fb_click", 301));
    }

    @Test
    public void aFailingSourceDoesNotBlockTheOther() throws Exception {
        final List<String> lists = new ArrayList<>();
        server.fail(301);
        // 302 runs first, then 301, whose DU requests the server fails.
        for (int pid : new int[] {302, 301}) {
            AdLoader loader = new AdLoader(app, pid, 2);
            loader.setListener(new AdLoadListener() {
                @Override
                public void onAdsLoaded(List<NativeAdData> ads) {
                    StringBuilder types = new StringBuilder();
                    for (NativeAdData ad : ads) {
                        // Types are joined without separators, so two ads of type 1 read as "11".
                        types.append(ad.getAdType());
                    }
                    lists.add(types.toString());
                }

                @Override
                public void onError(AdError error) {
                    lists.add("error");
                }
            });
            loader.start();
            // Both loaders share lists, so the first round waits for one entry and the second for
            // two.
            await(() -> lists.size() == (pid == 302 ? 1 : 2));
        }
        // empty fbid: the DU ads alone; DU server failing: the Audience Network ad alone
        assertEquals("[11, 2]", lists.toString());
    }

    @Test
    public void mediaViewShowsTheAudienceNetworkMediaAndForwardsItsEvents() throws Exception {
        DuAdMediaView mediaView = new DuAdMediaView(app);
        mediaView.setAutoPlay(true);
        mediaView.setListener(mediaRecorder());
        mediaView.setNativeAd(loadedAd(301));
        // The Audience Network ad puts a MediaView in as the first child.
        assertTrue(mediaView.getChildAt(0) instanceof MediaView);
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(mediaView);
        // Attaching the view to an activity's content is what plays the media, and play then
        // complete follow the load entry.
        assertEquals("[loaded, play, complete]", events.toString());

        DuAdMediaView duMediaView = new DuAdMediaView(app);
        duMediaView.setNativeAd(loadedAd(303));
        // An ad with no Audience Network source adds no child, yet the view stays visible.
        assertEquals(0, duMediaView.getChildCount());
        assertEquals(View.VISIBLE, duMediaView.getVisibility());
    }

    @Test
    public void adChoicesViewShowsForAnAudienceNetworkAdAndHidesForNone() throws Exception {
        DuAdChoicesView choices = new DuAdChoicesView(app, loadedAd(301), true);
        assertTrue(choices.getChildAt(0) instanceof AdChoicesView);

        DuAdChoicesView none = new DuAdChoicesView(app, new DuNativeAd(app, 301));
        // An ad that was never loaded leaves the choices view gone.
        assertEquals(View.GONE, none.getVisibility());
    }

    @Test
    public void aFailedAudienceNetworkLoadCanBeRetried() throws Exception {
        // This ad has an empty placement id and pid 302. Each of the two loads reports error 1001,
        // so a second load after a failure still reaches the listener.
        FacebookNativeAd ad = new FacebookNativeAd(app, "", 302);
        ad.setListener(new com.duapps.ad.entity.AdLoadListener() {
            public void onAdLoaded(FacebookNativeAd loaded, boolean fromCache) { events.add("loaded"); }
            public void onAdClicked(FacebookNativeAd clicked) { events.add("click"); }
            public void onAdError(int code, String message) { events.add("error " + code); }
        });
        ad.loadAd();
        await(() -> events.size() == 1);
        ad.loadAd();
        await(() -> events.size() == 2);
        assertEquals("[error 1001, error 1001]", events.toString());
    }

    private DuNativeAd loadedAd(int pid) throws Exception {
        // Counting from the size before the call lets several loads share events. The method
        // returns once any entry arrives, whether it is an error or a load.
        final int before = events.size();
        DuNativeAd ad = new DuNativeAd(app, pid);
        ad.setMobulaAdListener(recorder(events));
        ad.load();
        await(() -> events.size() > before);
        return ad;
    }

    private boolean hasStat(String key, int pid) {
        for (JSONObject event : server.getStats()) {
            // The value must equal the string exactly, so a value with extra keys or spacing would
            // not match.
            if (key.equals(event.optString("key")) && event.optString("value").equals("{\"pid\":" + pid + "}")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Records each media callback under a short name.
     */
    private MediaViewEventListener mediaRecorder() {
        return new MediaViewEventListener() {
            public void onFullscreenBackground(DuAdMediaView v) { events.add("background"); }
            public void onFullscreenForeground(DuAdMediaView v) { events.add("foreground"); }
            public void onExitFullscreen(DuAdMediaView v) { events.add("exitFullscreen"); }
            public void onEnterFullscreen(DuAdMediaView v) { events.add("enterFullscreen"); }
            public void onPause(DuAdMediaView v) { events.add("pause"); }
            public void onPlay(DuAdMediaView v) { events.add("play"); }
            public void onVolumeChanged(DuAdMediaView v, float volume) { events.add("volume"); }
            public void onComplete(DuAdMediaView v) { events.add("complete"); }
        };
    }
}
