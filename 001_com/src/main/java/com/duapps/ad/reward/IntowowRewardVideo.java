/*
 * Loads and plays Intowow rewarded videos for one sid, driving every load from a Handler on the
 * main looper. init starts the SDK, forwards activity resume and pause to it, and posts the first
 * REFRESH. refresh builds a RewardedVideoAd whose shared listener turns SDK callbacks into
 * numbered dispatchEvent calls and stats reports. The listener's state fields carry one playback
 * from display to dismissal, after which a reload is scheduled. Load errors retry a bounded number
 * of times.
 */
package com.duapps.ad.reward;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.duapps.ad.video.AdResult;
import com.intowow.sdk.Ad;
import com.intowow.sdk.AdError;
import com.intowow.sdk.I2WAPI;
import com.intowow.sdk.RequestInfo;
import com.intowow.sdk.RewardedVideoAd;

public class IntowowRewardVideo extends BaseAdManager<AdProvider> implements Handler.Callback {
    private static final String TAG = IntowowRewardVideo.class.getSimpleName();
    private RewardedVideoAd currentAd;
    private boolean clicked = false;
    private boolean rewarded = false;
    private boolean videoStarted = false;
    /**
     * Each progress flag lets its report fire at most once per playback; all three are cleared in
     * onRewardedVideoDisplayed.
     */
    private boolean quarterReported = false;
    private boolean halfReported = false;
    private boolean threeQuarterReported = false;

    public IntowowRewardVideo(Context context, int sid) {
        super(context, sid, "intowow");
    }

    @Override
    public final void init(Context context, AdConfig config) {
        // Makes init idempotent; a second call would otherwise register the lifecycle callbacks
        // again and start a second refresh chain.
        if (initialized) {
            return;
        }
        I2WAPI.init(context,  true , true);
        ActivityLifecycleTracker.getInstance().registerCallbacks(lifecycleCallbacks);
        // The handler must exist before scheduleRefresh posts to it, and the main looper makes
        // refresh run on the UI thread.
        handler = new Handler(Looper.getMainLooper(), this);
        scheduleRefresh(0);
        initialized = true;
    }

    @Override
    public final void onPause() {
    }

    @Override
    public final void onResume() {
    }

    @Override
    public final void onDestroy() {
    }

    /**
     * Counts consecutive load errors; onAdLoaded resets it to 0.
     */
    private int retryCount;

    private Handler handler;

    private static final class MessageId {
        private static final int REFRESH = 10;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MessageId.REFRESH: {
                refresh();
                break;
            }
            default:
                break;
        }
        return false;
    }

    private void refresh() {
        // Drops any other queued REFRESH so overlapping schedules, such as a retry and a
        // post-dismiss reload, collapse into this one load.
        handler.removeMessages(MessageId.REFRESH);

        String placement = VideoSdk.getIntowowId(sid);
        // With no placement for this sid nothing is loaded and nothing is rescheduled, so the
        // refresh chain stops here.
        if(TextUtils.isEmpty(placement)) {
            return;
        }
        RewardedVideoAd ad = new RewardedVideoAd(context, placement);
        ad.setAdListener(adListener);
        RequestInfo requestInfo = new RequestInfo();
        requestInfo.setPlacement(placement);
        ad.loadAd(30*1000, requestInfo);
        // onAdLoaded reads loadingAd and loadStartTime; a newer refresh overwrites both.
        loadingAd = ad;
        loadStartTime = SystemClock.elapsedRealtime();
    }

    private void scheduleRefresh(long delay) {
        handler.sendEmptyMessageDelayed(MessageId.REFRESH, delay);
    }

    private long loadStartTime;
    private RewardedVideoAd loadingAd;

    private RewardedVideoAd.RewardedVideoAdListener adListener = new RewardedVideoAd.RewardedVideoAdListener() {
        @Override
        public final void onAdLoaded(Ad ad) {
            retryCount = 0;
            // Load time in ms from the start of refresh, e.g. started at elapsed 4000 and loaded
            // at 5200 gives 1200.
            long costTime = SystemClock.elapsedRealtime() - loadStartTime;
            // The loaded ad is passed out, wrapped in IntowowRewardedAd, as event 3.
            dispatchEvent(3, new IntowowRewardedAd(loadingAd));
            AdStatsReporter.reportIntowowVideo(sid, 200, costTime);
        }

        @Override
        public final void onAdClicked(Ad ad) {
            clicked = true;
            AdStatsReporter.reportClick(context, "intowow", sid);
        }

        @Override
        public final void onAdMute(Ad ad) {
        }

        @Override
        public final void onAdUnmute(Ad ad) {
        }

        @Override
        public final void onAdImpression(Ad ad) {
        }

        @Override
        public final void onRewardedVideoDisplayed(Ad ad) {
            // Keeps the shown ad as currentAd so onRewardedVideoDismissed can destroy it, then
            // clears the per-playback flags.
            if(null != loadingAd) {
                currentAd = loadingAd;
            }
            clicked = false;
            rewarded = false;
            quarterReported = false;
            halfReported = false;
            threeQuarterReported = false;
        }

        @Override
        public final void onVideoStart(Ad ad) {
            dispatchEvent(1, null);
            // videoStarted lets onRewarded tell a reward that follows a started video from one
            // that does not.
            videoStarted = true;
            AdStatsReporter.reportIntowow(context, sid, 1);
        }

        @Override
        public final void onVideoEnd(Ad ad) {
        }

        @Override
        public final void onVideoProgress(Ad ad, int total, int current) {
            // Report the 25%, 50% and 75% playback marks once each
            if (!quarterReported && current * 100 / total >= 25) {
                // Integer percent: with total 20000 and current 5000, 5000*100/20000 is 25, so
                // code 100 is sent once.
                AdStatsReporter.reportIntowow(context, sid, 100);
                quarterReported = true;
            }

            // The checks are independent, so a single callback that jumps straight to 80% sends
            // all three reports.
            if (!halfReported && current * 100 / total >= 50) {
                AdStatsReporter.reportIntowow(context, sid, 101);
                halfReported = true;
            }
            if (!threeQuarterReported && current * 100 / total >= 75) {
                AdStatsReporter.reportIntowow(context, sid, 102);
                threeQuarterReported = true;
            }
        }

        @Override
        public final void onRewarded(Ad ad) {
            // A reward counts only after onVideoStart and clears videoStarted, so one start yields
            // one reward; otherwise nothing is recorded and a reload runs 1.5 s later.
            if(videoStarted) {
                videoStarted = false;
                rewarded = true;
            } else {
                scheduleRefresh(1500);
            }
        }

        @Override
        public final void onRewardedVideoDismissed(Ad ad) {
            // Destroys the ad that was shown and drops the reference before reporting.
            if (currentAd != null) {
                currentAd.destroy();
                currentAd = null;
            }
            // Outcome code 2 if rewarded, else 3. Event 2 carries the reward and click flags,
            // which are then cleared before a reload 500 ms later.
            AdStatsReporter.reportIntowow(context, sid, rewarded ? 2 : 3);
            dispatchEvent(2, new AdResult(rewarded, clicked));
            clicked = false;
            rewarded = false;

            scheduleRefresh(500);
        }

        @Override
        public final void onError(Ad ad, AdError adError) {
            dispatchEvent(4, null);
            // The check runs before the increment, so retryCount 0 through 5 allows up to six
            // retries 3 s apart. After that only a dismissal or a reward without a started video
            // schedules another load. Event 4 and the error report are sent on every error.
            if(retryCount <= 5) {
                scheduleRefresh(3000);
                ++retryCount;
            }
            AdStatsReporter.reportIntowowVideo(sid, adError.getErrorCode(), -1L);
        }
    };


    //---------------- Activity Lifecycle for Intowow  -------------------
    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public final void onActivityCreated(final Activity activity, final Bundle savedInstanceState) {
        }

        @Override
        public final void onActivityStarted(final Activity activity) {
        }

        @Override
        public final void onActivityResumed(final Activity activity) {
            // Registered once in init, so resume and pause of every activity reach the SDK.
            I2WAPI.onActivityResume(activity);
        }

        @Override
        public final void onActivityPaused(final Activity activity) {
            I2WAPI.onActivityPause(activity);
        }

        @Override
        public final void onActivityStopped(final Activity activity) {
        }

        @Override
        public final void onActivitySaveInstanceState(final Activity activity, final Bundle outState) {
        }

        @Override
        public final void onActivityDestroyed(final Activity activity) {
        }
    };
}
