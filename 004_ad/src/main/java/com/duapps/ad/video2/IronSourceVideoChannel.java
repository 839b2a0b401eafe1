/*
 * Drives IronSource rewarded video for one sid. loadAd registers with IronSourceBridge, and a
 * main-looper Handler then runs IronSource.init on REFRESH, at once and again on each
 * scheduleRetry. The listener maps SDK callbacks to numbered sendResult events and hands out an
 * IronSourceRewardedAd when a video becomes available. It also tracks per-show state (start time,
 * clicked, rewarded, reward bundle) from open to close, where that state is reported and reset.
 */
package com.duapps.ad.video2;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.duapps.ad.AdError;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

public class IronSourceVideoChannel extends BaseVideoAd<VideoAdItem> implements Handler.Callback {
    private long playStartTime = -1;
    private static final String TAG = IronSourceVideoChannel.class.getSimpleName();
    private String placementName;
    private boolean clicked = false;
    private boolean rewarded = false;
    private boolean playing = false;
    private Bundle rewardBundle = null;

    public IronSourceVideoChannel(Context context, int sid) {
        super(context, sid, "ironsource");
        // The placement is resolved from sid once here and reused for registration and for each
        // IronSourceRewardedAd.
        placementName = VideoAdSdk.getIronsourceId(sid);
    }

    @Override
    public final void loadAd(Context context, AdConfig config) {
        // Idempotent: later calls neither register again nor post another REFRESH.
        if (initialized) {
            return;
        }
        IronSourceBridge.setRewardedVideoListener(this, placementName);
        handler = new Handler(Looper.getMainLooper(), this);
        handler.sendEmptyMessageDelayed(MessageId.REFRESH, 0);
        initialized = true;
    }

    @Override
    public final void scheduleRetry(long delayMillis) {
        // Posts to the handler created in loadAd, so loadAd must run first.
        handler.sendEmptyMessageDelayed(MessageId.REFRESH, delayMillis);
    }

    @Override
    public final void requestAd() {
    }

    private Handler handler;

    private static final class MessageId {
        private static final int REFRESH = 10;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MessageId.REFRESH: {
                // Removes other pending REFRESH messages so retries queued close together lead to
                // a single init.
                handler.removeMessages(MessageId.REFRESH);
                // Prefers the foreground activity and falls back to the last tracked one; the
                // activity is still null if neither is available.
                Activity activity = ActivityTracker.getInstance().getForegroundActivity();
                if (activity == null) {
                    activity = ActivityTracker.getInstance().lastActivityRef == null ? null : ActivityTracker.getInstance().lastActivityRef.get();
                }
                IronSource.init(activity, VideoAdSdk.getIronsourceAppKey(), IronSource.AD_UNIT.REWARDED_VIDEO);
                break;
            }
            default:
                break;
        }
        return false;
    }

    RewardedVideoListener listener = new RewardedVideoListener() {
        @Override
        public void onRewardedVideoAdOpened() {
            playStartTime = SystemClock.elapsedRealtime();
            showing = true;
            AdEventReporter.reportIronSourceEvent(appContext, placementId, 1);
            sendResult(1, null);
            playing = true;
        }

        @Override
        public void onRewardedVideoAdClosed() {
            long timeCost = -1;
            // Duration is measured only if open was seen, e.g. opened at 10000 ms and closed at
            // 40000 ms gives 30000; otherwise -1 is reported.
            if (playStartTime > 0) {
                timeCost = SystemClock.elapsedRealtime() - playStartTime;
            }
            playStartTime = -1;
            showing = false;
            // The outcome is reported before the per-show fields are cleared for the next video.
            AdEventReporter.reportIronSourceResult(appContext, placementId, rewarded, timeCost);
            sendResult(7, null);
            rewarded = false;
            clicked = false;
            playing = false;
            rewardBundle = null;
        }

        @Override
        public void onRewardedVideoAvailabilityChanged(boolean b) {
            // Availability true yields event 3 with a new item and code 200; false yields event 4
            // and code 1001.
            if (b) {
                AdEventReporter.reportIse(appContext, placementId, 200);
                sendResult(3, new IronSourceRewardedAd(placementName));
            } else {
                AdEventReporter.reportIse(appContext, placementId, 1001);
                sendResult(4, null);
            }
        }

        @Override
        public void onRewardedVideoAdStarted() {

        }

        @Override
        public void onRewardedVideoAdEnded() {
            // Reaching the end already counts as rewarded, even without onRewardedVideoAdRewarded.
            rewarded = true;
        }

        @Override
        public void onRewardedVideoAdRewarded(Placement placement) {
            // The placement's reward name and amount stay in rewardBundle until the video closes.
            Bundle bundle = new Bundle();
            bundle.putString("item", placement.getRewardName());
            bundle.putInt("amount", placement.getRewardAmount());
            rewardBundle = bundle;
            rewarded = true;
            sendResult(5, null);
        }

        @Override
        public void onRewardedVideoAdShowFailed(IronSourceError ironSourceError) {
            int ironSourceErrorCode = ironSourceError.getErrorCode();
            // A show failure is also event 4, but it carries the SDK code and message as an
            // AdError.
            sendResult(4, new AdError(ironSourceErrorCode, ironSourceError.getErrorMessage()));
            AdEventReporter.reportIse(appContext, placementId, ironSourceErrorCode);
        }

        @Override
        public void onRewardedVideoAdClicked(Placement placement) {
            clicked = true;
            AdEventReporter.reportTimeCheck(appContext, "ironsource", placementId);
            sendResult(6, null);
        }
    };
}
