/*
 * Loads and tracks one Facebook rewarded video slot, doing the load work on its own background
 * thread. init starts a HandlerThread and posts load request 10. handleMessage creates a
 * RewardedVideoAd for the slot's placement id and starts loading it. The shared listener reports
 * ready, displayed, closed and error through notifyListener and tracks the clicked and rewarded
 * flags for one playback. It also schedules follow-up loads and sends stats through
 * AdStatsReporter. sendDelayed uses the handler created in init, so init must run before any load
 * is scheduled.
 */
package com.duapps.ad.reward;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.duapps.ad.video.AdResult;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;

/**
 * Manage Facebook Video
 */
public class FacebookRewardVideo extends BaseAdManager<AdProvider> implements Handler.Callback {
    private static final String TAG = FacebookRewardVideo.class.getSimpleName();
    /**
     * The ad currently being shown; it is set on impression and destroyed and cleared on close, so
     * onAdClicked can match a click only during playback.
     */
    private RewardedVideoAd rewardedVideoAd;
    private Handler handler;
    private boolean clicked = false;
    private boolean rewarded = false;
    /**
     * Set on impression and consumed by the first completion, which turns it into rewarded;
     * clicked and rewarded describe one playback and are reported on close.
     */
    private boolean rewardPending = false;
    private long loadStartTime;
    /**
     * Counts consecutive load failures and is reset by a successful load.
     */
    private int retryCount;
    private RewardedVideoAdListener adListener = new RewardedVideoAdListener() {

        @Override
        public void onRewardedVideoCompleted() {
            if (rewardPending) {
                rewarded = true;
                rewardPending = false;
            } else {
                // A completion with no pending reward grants nothing and instead schedules a fresh
                // load after 500 ms.
                sendDelayed(500L);
            }
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            // displayed
            notifyListener(1, null);
            if (ad instanceof RewardedVideoAd) {
                rewardedVideoAd = (RewardedVideoAd) ad;
                clicked = false;
                rewarded = false;
                rewardPending = true;
            }
            // A new load is queued 1 s after the impression, so the next ad can be getting ready
            // while this one plays.
            sendDelayed(1000L);
            AdStatsReporter.reportFacebook(context, sid, 1);
        }

        @Override
        public void onRewardedVideoClosed() {
            if (rewardedVideoAd != null) {
                rewardedVideoAd.destroy();
                rewardedVideoAd = null;
            }
            // closed, with the result
            notifyListener(2, new AdResult(rewarded, clicked));
            // Result 1 was the impression; close reports 2 when a reward was earned and 3
            // otherwise.
            AdStatsReporter.reportFacebook(context, sid, rewarded ? 2 : 3);
            clicked = false;
            rewarded = false;
        }

        @Override
        public void onError(Ad ad, AdError adError) {
            // error
            notifyListener(4, null);
            // The counter starts at 0 and is checked before it is incremented, so up to six
            // retries 3 s apart follow consecutive failures; a seventh failure schedules none.
            if (retryCount <= 5) {
                sendDelayed(3000L);
                retryCount++;
            }
            AdStatsReporter.reportFacebookVideo(sid, adError.getErrorCode(), -1);
        }

        @Override
        public void onAdLoaded(Ad ad) {
            retryCount = 0;
            if (ad instanceof RewardedVideoAd) {
                RewardedVideoAd rewardedVideoAd = (RewardedVideoAd) ad;
                // Measured from just after loadAd returned, because loadStartTime is set after
                // that call.
                long dt = SystemClock.elapsedRealtime() - loadStartTime;
                // ready, with the loaded ad
                notifyListener(3, new FacebookRewardedAd(rewardedVideoAd));
                AdStatsReporter.reportFacebookVideo(sid, 200, dt);
            }
        }

        @Override
        public void onAdClicked(Ad ad) {
            // Only clicks on the ad being shown count toward the result, but every click is
            // reported.
            if (ad == rewardedVideoAd) {
                clicked = true;
            }
            AdStatsReporter.reportClick(context, "facebook", sid);
        }
    };

    public FacebookRewardVideo(Context context, int sid) {
        super(context, sid, "facebook");
    }

    @Override
    public final void init(Context context, AdConfig adConfig) {
        // Repeat calls are ignored while initialized, so one instance runs one handler thread;
        // release resets the flag.
        if (initialized) {
            return;
        }

        HandlerThread handlerThread = new HandlerThread("fbVideo:" + this.sid);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper(), this);
        // Queues the first load immediately.
        sendDelayed(0);
        initialized = true;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // load request
            case 10:
                // Dropping any other pending load requests merges several scheduled reloads into
                // this one.
                handler.removeMessages(10);
                String fbid = VideoSdk.getFbid(sid);
                // Without a Facebook placement id for the slot, nothing is loaded and no retry is
                // queued.
                if (TextUtils.isEmpty(fbid)) {
                    break;
                }
                RewardedVideoAd ad = new RewardedVideoAd(context, fbid);
                ad.setAdListener(adListener);
                ad.loadAd();
                loadStartTime = SystemClock.elapsedRealtime();
                break;
        }
        // Returning false lets the Handler's own handleMessage run as well.
        return false;
    }

    private void sendDelayed(long delay) {
        handler.sendEmptyMessageDelayed(10, delay);
    }

    @Override
    public final void pause() {
        // do nothing
    }

    @Override
    public final void resume() {
        // do nothing
    }

    @Override
    public final void release() {
        if (handler != null) {
            // Quitting the looper ends the background thread, and any load requests still queued
            // are discarded.
            handler.getLooper().quit();
            initialized = false;
        }
    }
}
