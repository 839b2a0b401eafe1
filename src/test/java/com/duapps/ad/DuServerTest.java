package com.duapps.ad;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.duapps.ad.base.AdRequestManager;
import com.duapps.ad.pool.AdPoolManager;
import com.duapps.ad.stats.ToolStatsCore;
import com.duapps.stub.DuAdServer;

import org.junit.After;
import org.junit.Before;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

/** Base of the tests that run the DU code against the stand-in DU ad server. */
public abstract class DuServerTest {
    protected DuAdServer server;

    @Before
    public void startServer() throws Exception {
        // Each test gets a fresh server. A subclass may replace this field (BannerAdViewTest
        // does), and stopServer then stops whichever server the field holds.
        server = DuAdServer.start();
        // each test has its own Application: drop the singletons that hold the previous one
        for (Class<?> c : new Class<?>[] {AdPoolManager.class, AdRequestManager.class, ToolStatsCore.class}) {
            // Reflection on a static field named "instance". If any of these classes renames it,
            // every test fails with NoSuchFieldException.
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A DU native ad listener that records "loaded", "click" and "error <code>" in events. */
    protected static DuAdListener recorder(final List<String> events) {
        return new DuAdListener() {
            @Override
            public void onError(DuNativeAd ad, AdError error) {
                events.add("error " + error.getErrorCode());
            }

            @Override
            public void onAdLoaded(DuNativeAd ad) {
                events.add("loaded");
            }

            @Override
            public void onClick(DuNativeAd ad) {
                events.add("click");
            }
        };
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    protected static void await(Callable<Boolean> condition) throws Exception {
        // 10 s of wall time. Each round runs the main looper's due tasks without advancing its
        // clock, then sleeps 20 ms so background threads can reply.
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked before any idling, so one that already holds returns at once.
        // An exception from it propagates.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
