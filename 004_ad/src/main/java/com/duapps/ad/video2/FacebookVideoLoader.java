/*
 * Loads Facebook rewarded videos for one placement on its own HandlerThread and turns the SDK
 * listener callbacks into sendResult codes and reported events. loadAd must run first, since it
 * creates the handler that requestAd and scheduleRetry post message 10 to. Each message 10 builds
 * a fresh RewardedVideoAd with the placement's Facebook id. After an impression the next load is
 * scheduled in 8 s, and rewarded, impressionPending and rewardedVideoAd carry state from
 * impression through completion to close.
 */
package com.duapps.ad.video2;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.facebook.ads.Ad;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;

public class FacebookVideoLoader extends BaseVideoAd<VideoAdItem> implements Handler.Callback {
    private static final String TAG = FacebookVideoLoader.class.getSimpleName();

    private Handler handler;
    private long loadStartTime;
    private boolean rewarded = false;
    /**
     * Set on impression and consumed on completion; it decides whether completion marks a reward
     * or schedules a new load.
     */
    private boolean impressionPending = false;
    private RewardedVideoAd rewardedVideoAd;
    private RewardedVideoAdListener adListener = new RewardedVideoAdListener() {

        @Override
        public final void onRewardedVideoClosed() {
            AdLogger.debug(TAG, "onRewardedVideoClosed---> " + " playAd!=null:" + (rewardedVideoAd != null));
            if (rewardedVideoAd != null) {
                rewardedVideoAd.destroy();
                rewardedVideoAd = null;
            }
            // The reward flag is reported before being reset, so a close after completion counts
            // as rewarded.
            AdEventReporter.reportFacebookResult(appContext, placementId, rewarded);
            rewarded = false;
            sendResult(7, null);
        }

        @Override
        public final void onRewardedVideoCompleted() {
            AdLogger.debug(TAG, "onRewardedVideoCompleted");
            sendResult(5, null);
            // Completion with a pending impression only records the reward; without one, another
            // load is queued in 500 ms.
            if (impressionPending) {
                rewarded = true;
                impressionPending = false;
            } else {
                scheduleRetry(500L); // 500ms later, load the next ad
            }
        }

        @Override
        public final void onLoggingImpression(final Ad ad) {
            AdLogger.debug(TAG, "onLoggingImpression---> ");
            sendResult(1, null);
            if (ad instanceof RewardedVideoAd) {
                rewardedVideoAd = (RewardedVideoAd) ad;
                rewarded = false;
                impressionPending = true;
            }
            // Queued on every impression, even when the ad is not a RewardedVideoAd.
            scheduleRetry(8000L);  // 8s later, load the next ad
            AdEventReporter.reportFacebookEvent(appContext, placementId, 1/*impression*/);
        }

        @Override
        public final void onError(Ad ad, com.facebook.ads.AdError adError) {
            AdLogger.debug(TAG, "onError:" + adError.getErrorCode() + " -- " + adError.getErrorMessage());
            sendResult(4, new com.duapps.ad.AdError(adError.getErrorCode(), "Facebook msg: " + adError.getErrorMessage()));
            retry();
            AdEventReporter.reportFacebookVideoEvent(placementId, adError.getErrorCode(), -1L);
        }

        @Override
        public final void onAdLoaded(final Ad ad) {
            AdLogger.debug(TAG, "onAdLoaded---> ");
            // reset fail count
            failCount = 0;
            if (ad instanceof RewardedVideoAd) {
                RewardedVideoAd adDelegate = (RewardedVideoAd) ad;
                // Load time is measured from when handleMessage issued loadAd, on the
                // elapsed-realtime clock.
                long costTime = SystemClock.elapsedRealtime() - loadStartTime;
                sendResult(3, new FacebookRewardedAd(adDelegate));
                AdEventReporter.reportFacebookVideoEvent(placementId, 200, costTime);
            }
        }

        @Override
        public final void onAdClicked(final Ad ad) {
            AdLogger.debug(TAG, "onAdClicked---> playAd:" + rewardedVideoAd);
            AdEventReporter.reportTimeCheck(appContext, "facebook", placementId);
            // A failing host callback is caught so the click is still passed on through
            // sendResult.
            if (VideoAdSdk.callback != null) {
                try {
                    VideoAdSdk.callback.onClick(placementId, "facebook");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            sendResult(6, null);
        }
    };

    public FacebookVideoLoader(Context context, int placementId) {
        super(context, placementId, "facebook");
    }

    @Override
    public final int getMaxRetry() {
        return 1;
    }

    @Override
    public final void loadAd(Context context, AdConfig adLoadState) {
        // Only the first call creates the thread and handler; later calls are ignored.
        if (initialized) {
            return;
        }
        HandlerThread thread = new HandlerThread("fbVideo:" + placementId);
        thread.start();
        handler = new Handler(thread.getLooper(), this);
        initialized = true;
    }

    @Override
    public final void scheduleRetry(long delayMillis) {
        handler.sendEmptyMessageDelayed(10, delayMillis);
    }

    @Override
    public final void requestAd() {
        scheduleRetry(3000L); // 3s later
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 10:
                handler.removeMessages(10);
                if (!AdStatusChecker.isNetworkAvailable(appContext)) {
                    retry();
                    break;
                }

                String fbid = VideoAdSdk.getFbid(placementId);
                if (TextUtils.isEmpty(fbid)) {
                    break;
                }
                // The new ad is not stored here; rewardedVideoAd is set only from the impression
                // callback.
                RewardedVideoAd ad = new RewardedVideoAd(appContext, fbid);
                ad.setAdListener(adListener);
                ad.loadAd();
                loadStartTime = SystemClock.elapsedRealtime();
                break;
        }
        return false;
    }
}
