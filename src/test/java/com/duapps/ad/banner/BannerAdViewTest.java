/*
 * Tests BannerAdView against the local DU server, with native graphics so that text really lays
 * out. show registers one pid, stores the refresh interval in the toolbox preferences, puts a 220
 * pixel wide banner in a new activity and loads it. The pager's pages are then found by their
 * position, used as view id. run advances the main looper in 50 ms steps of its clock until a
 * condition holds, so timer-driven refreshes happen within the test, and the After method destroys
 * the banner.
 */
package com.duapps.ad.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.duapps.ad.DuServerTest;
import com.duapps.ad.R;
import com.duapps.ad.base.DuAdNetwork;
import com.duapps.stub.DuAdServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.concurrent.Callable;

// real text layout, so that the description splits into the lines the switcher rotates
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class BannerAdViewTest extends DuServerTest {
    private BannerAdView banner;
    private BannerAdViewPager pager;

    private void show(int pid, int refreshInterval) {
        DuAdNetwork.init(RuntimeEnvironment.getApplication(), "{\"native\":[{\"pid\":" + pid + "}]}");
        RuntimeEnvironment.getApplication().getSharedPreferences("_toolbox_prefs", 0).edit()
                .putInt("banner_refresh_interval", refreshInterval).commit();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        banner = new BannerAdView(activity, pid, 3);
        // The fixed 220 width is what makes the description break into several lines.
        activity.setContentView(banner, new ViewGroup.LayoutParams(220, ViewGroup.LayoutParams.WRAP_CONTENT));
        banner.load();
        pager = (BannerAdViewPager)banner.findViewById(R.id.viewpager);
    }

    @After
    public void destroy() {
        banner.onDestory(); // its timers would go on asking the next test's server
    }

    @Test
    public void fillsRotatesSwitchesTheDescriptionAndClosesWithAReport() throws Exception {
        show(301, 4000);
        run(() -> pager.getAdapter().getCount() == 1);
        // A page's view id is its position, so 0 is the first page.
        View page = pager.findViewById(0);
        assertEquals("Ad 1 of pid 301", ((TextView)page.findViewById(R.id.banner_title)).getText());
        assertEquals("Install", ((TextView)page.findViewById(R.id.banner_btn)).getText());
        // The blurred background arrives after the text and counts as loaded once it is a bitmap.
        run(() -> page.findViewById(R.id.banner_blur).getBackground() instanceof BitmapDrawable);
        assertEquals(View.VISIBLE, page.findViewById(R.id.banner_icon).getVisibility());
        // the description, one line of it at a time
        TextSwitcher desc = (TextSwitcher)page.findViewById(R.id.banner_desc_ts);
        run(() -> {
            String line = ((TextView)desc.getCurrentView()).getText().toString().trim();
            // Passes once the switcher shows a non-empty proper part of the full description, that
            // is, one of its split lines.
            return !line.isEmpty() && !line.equals("Description of ad 301001") && "Description of ad 301001".contains(line);
        });

        run(() -> pager.getAdapter().getCount() == 2);
        // The new ad becomes the current page.
        assertEquals(1, pager.getCurrentItem());
        View second = pager.findViewById(1);
        assertEquals("Ad 2 of pid 301", ((TextView)second.findViewById(R.id.banner_title)).getText());
        assertEquals(View.VISIBLE, banner.getVisibility());

        second.findViewById(R.id.banner_close_bottom_iv).performClick();
        // Closing hides the whole banner and sends a close stat.
        run(() -> banner.getVisibility() == View.GONE && hasStat("close"));
    }

    @Test
    public void installButtonOpensThePageAd() throws Exception {
        show(303, 4000);
        // Waits for the second page to be current, so the tap below lands on the page of ad
        // 303002.
        run(() -> pager.getAdapter().getCount() == 2 && pager.getCurrentItem() == 1);
        // a tap on the button ends at its first clickable ancestor
        View tapped = pager.findViewById(1).findViewById(R.id.banner_btn);
        while (!tapped.isClickable()) {
            tapped = (View)tapped.getParent();
        }
        tapped.performClick();
        assertEquals("https://example.com/ad/303002",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        run(() -> hasStat("click"));
    }

    @Test
    public void noFillRetriesOnceThenHidesUntilTheRefill() throws Exception {
        server.empty(302);
        show(302, 1000);
        run(() -> banner.getVisibility() == View.GONE);
        assertEquals(2, server.getAdRequests().size()); // the fill and its one retry

        // The field is replaced so that the After step stops this new server.
        server.stop();
        server = DuAdServer.start(); // a server that has ads for 302
        banner.handler.sendEmptyMessage(3); // what the refill timer sends after half an hour
        run(() -> banner.getVisibility() == View.VISIBLE && pager.getAdapter().getCount() == 1);
    }

    @Test
    public void keepsOnlyTheShownAdAndTheNewOne() throws Exception {
        show(304, 2000);
        // With interval 2000 a third ad arrives, and the pager then holds two pages, ad 2 and ad
        // 3; ad 1 is dropped.
        run(() -> "Ad 3 of pid 304".equals(title(pager.findViewById(pager.getCurrentItem()))));
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Ad 2 of pid 304", title(pager.findViewById(0)));
    }

    private static String title(View page) {
        // Returns null while no page exists for that position, so the run condition can be checked
        // before the pages are built.
        return page == null ? null : ((TextView)page.findViewById(R.id.banner_title)).getText().toString();
    }

    /**
     * Matches any stat event with this key.
     */
    private boolean hasStat(String key) {
        for (JSONObject event : server.getStats()) {
            if (key.equals(event.optString("key"))) {
                return true;
            }
        }
        return false;
    }

    /** Runs the main looper, its clock and the real one, until the condition holds (15 s at most). */
    private static void run(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Each pass moves the looper clock 50 ms but sleeps only 10 ms, so looper time runs
            // ahead of real time and refresh timers fire within the 15 s limit.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }
}
