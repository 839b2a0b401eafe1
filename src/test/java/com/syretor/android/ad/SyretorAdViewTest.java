/*
 * Drives SyretorAdView and SyretorAdView2 through the calls an app makes to show a native ad:
 * setAd, the display* calls that bind ad fields to child views by id, registerView, then onShow.
 * Each test sets up a single-source position through the base class, loads one ad and builds the
 * view with withChildren, so every id it displays exists. Assertions then read the bound views,
 * the tracker strings recorded by events, the per-source show and click counts kept in
 * AdConfigDatabase, and the requests that reach the local server.
 */
package com.syretor.android.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.syretor.android.ad.loader.admob.AdmobConfigImpl;
import com.syretor.android.ad.loader.api.iomobi.IOmobiConfigImpl;
import com.syretor.android.ad.loader.facebook.FacebookConfigImpl;
import com.syretor.android.ad.storage.AdConfigDatabase;
import com.syretor.android.ad.storage.AdSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SyretorAdViewTest extends SyretorTestBase {

    /**
     * View ids for the six ad children. The display* calls and findViewById both look children up
     * by these, so they must stay distinct.
     */
    private static final int TITLE = 1, BODY = 2, CTA = 3, ICON = 4, IMAGE = 5, CHOICES = 6;

    /**
     * Adds one TextView with no id, then six children that each get an id and 100 by 50 layout
     * params, so the returned group holds seven children. The image child starts 50 high, which is
     * what the later height check compares against.
     */
    private <T extends ViewGroup> T withChildren(T view) {
        view.addView(new TextView(context));
        int[] ids = {TITLE, BODY, CTA, ICON, IMAGE, CHOICES};
        View[] children = {new TextView(context), new TextView(context), new TextView(context),
                new ImageView(context), new ImageView(context), new FrameLayout(context)};
        for (int i = 0; i < ids.length; i++) {
            children[i].setId(ids[i]);
            view.addView(children[i], new ViewGroup.LayoutParams(100, 50));
        }
        return view;
    }

    /**
     * Reads the first source of a position back from AdConfigDatabase, so the counts checked are
     * the ones the library stored, not the JSON passed to init.
     */
    private AdSource source(String position) {
        return AdConfigDatabase.getInstance(context).getPosition(position).getSources().get(0);
    }

    @Test
    public void apiAdShowsAndCountsImpressionAndClick() throws Exception {
        // One iomobi source with quota 1 and weight 0, the last two arguments of source.
        init(adList(position("feed", 0, source("iomobi", "pub", "i1", 1, 0))));
        Ad ad = load("feed", 1, new IOmobiConfigImpl()).ads.get(0);

        SyretorAdView view = withChildren(new SyretorAdView(context));
        view.setAd(ad);
        view.setImageWidth(191);
        view.displayTitle(TITLE);
        view.displayDescription(BODY);
        view.displayCallToAction(CTA);
        view.displayIcon(ICON);
        view.displayImage(IMAGE, 0);
        view.displayAdChoicesIcon(CHOICES);
        view.registerView();
        view.onShow();

        assertEquals(ad.getTitle(), ((TextView) view.findViewById(TITLE)).getText().toString());
        // withChildren gave the image a height of 50, so a height of 100 shows that it was resized
        // after setImageWidth and displayImage.
        assertEquals(100, view.findViewById(IMAGE).getLayoutParams().height);
        // The empty FrameLayout passed to displayAdChoicesIcon gains exactly one child, a TextView
        // reading AdChoices.
        assertEquals(1, ((FrameLayout) view.findViewById(CHOICES)).getChildCount());
        assertEquals("AdChoices", ((TextView) ((FrameLayout) view.findViewById(CHOICES)).getChildAt(0)).getText());
        assertTrue(events.tracked.contains("impression:feed:iomobi"));
        assertEquals(1, source("feed").getShowCount());
        // the quota is used up by the impression
        assertEquals(1, load("feed", 1, new IOmobiConfigImpl()).fails);

        view.performClick();
        assertTrue(events.tracked.contains("clicked:feed:iomobi"));
        assertEquals(1, source("feed").getClickCount());
        assertSame(ad, events.clicks.get(0));
        // The click starts an activity whose data URI contains /click/; Robolectric's record of
        // started activities is read here.
        assertTrue(shadowOf((Application) context).getNextStartedActivity().getDataString().contains("/click/"));
        // Beacons reach the server asynchronously, so await polls until both the impression and
        // the click paths for iomobi-i1 have arrived.
        await(() -> server.requests().contains("/beacon/impression/iomobi-i1")
                && server.requests().contains("/beacon/click/iomobi-i1"));
    }

    @Test
    public void adMobAdIsWrappedInItsContainerAndClicksThroughIt() throws Exception {
        init(adList(position("feed", 0, source("admob", "", "unit", 0, 1))));
        Ad ad = load("feed", 1, new AdmobConfigImpl()).ads.get(0);

        SyretorAdView view = withChildren(new SyretorAdView(context));
        view.setAd(ad);
        view.displayTitle(TITLE);
        view.displayIcon(ICON);
        view.registerView();

        // After registerView the app's children sit inside a NativeAppInstallAdView, which is left
        // as the view's only direct child.
        assertTrue(view.getChildAt(0) instanceof NativeAppInstallAdView);
        assertEquals(1, view.getChildCount());
        // The title is now nested in that container, and a click on it must still reach both the
        // tracker and the listener.
        view.findViewById(TITLE).performClick();
        assertTrue(events.tracked.contains("clicked:feed:admob"));
        assertSame(ad, events.clicks.get(0));
    }

    @Test
    public void deprecatedViewNestsChildrenAndRegistersFacebookAd() throws Exception {
        init(adList(position("feed", 0, source("facebook", "", "fb_1", 0, 1))));
        Ad ad = load("feed", 1, new FacebookConfigImpl()).ads.get(0);

        SyretorAdView2 view = withChildren(new SyretorAdView2(context));
        view.setAd(ad);
        view.displayTitle(TITLE);
        view.registerView();
        view.onShow();

        // the app's views sit in the inner container and are laid out inside it, at their size
        View title = view.findViewById(TITLE);
        // The title's parent is the inner container holding all seven children from withChildren,
        // not the outer view itself.
        assertEquals(7, ((ViewGroup) title.getParent()).getChildCount());
        // Measuring at exactly 400 by 300 and laying out at the origin gives the title real bounds
        // for getGlobalVisibleRect.
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 300);
        Rect shown = new Rect();
        assertTrue(title.getGlobalVisibleRect(shown));
        // The title keeps its 100 by 50 params and sits at the top-left, so its visible rectangle
        // runs from 0,0 to 100,50.
        assertEquals(new Rect(0, 0, 100, 50), shown);
        assertEquals(ad.getTitle(), ((TextView) view.findViewById(TITLE)).getText().toString());
        assertTrue(events.tracked.contains("impression:feed:facebook"));
        view.performClick();
        assertTrue(events.tracked.contains("clicked:feed:facebook"));
    }

    @Test
    public void imageOfUnknownWidthWaitsForItWithoutRelayingOut() throws Exception {
        init(adList(position("feed", 0, source("facebook", "", "fb_1", 0, 1))));
        SyretorAdView2 view = withChildren(new SyretorAdView2(context));
        // -2 is ViewGroup.LayoutParams.WRAP_CONTENT on both sides, so the image has no fixed width
        // before layout.
        view.findViewById(IMAGE).setLayoutParams(new FrameLayout.LayoutParams(-2, -2));
        view.setAd(load("feed", 1, new FacebookConfigImpl()).ads.get(0));
        view.displayImage(IMAGE, 0);
        // Attaching the view to a set-up activity makes real measure and layout passes run on the
        // main looper.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs queued main-thread tasks one at a time until the looper is idle, capped at 100 so a
        // task that keeps posting more cannot hang the test.
        for (int i = 0; i < 100 && !looper.isIdle(); i++) {
            looper.runOneTask();
        }

        // the image has no width yet: no layout asks for another one
        assertFalse(view.isLayoutRequested());
    }
}
