package com.duapps.ad.reward;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.duapps.ad.video.AdResult;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

public class IronSourceRewardedProvider extends BaseAdManager<AdProvider> implements Handler.Callback {
    private long playStartTime = -1;
    private static final String TAG = IronSourceRewardedProvider.class.getSimpleName();
    private String placementName;
    private boolean clicked = false;
    private boolean rewarded = false;
    private boolean playing = false;
    private Bundle rewardBundle = null;

    public IronSourceRewardedProvider(Context context, int sid) {
        super(context, sid, "ironsource");
        placementName = VideoSdk.getIronsourceId(sid);
    }

    @Override
    public final void init(Context context, AdConfig config) {
        if (initialized) {
            return;
        }
        IronSourceBridge.setRewardedVideoListener(this, placementName);
        handler = new Handler(Looper.getMainLooper(), this);
        handler.sendEmptyMessageDelayed(MessageId.REFRESH, 0);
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

    private Handler handler;

    private static final class MessageId {
        private static final int REFRESH = 10;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MessageId.REFRESH: {
                handler.removeMessages(MessageId.REFRESH);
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
            videoActive = true;
            AdStatsReporter.reportIronSource(context, sid, 1);
            dispatchEvent(1, null);
            playing = true;
        }

        @Override
        public void onRewardedVideoAdClosed() {
            long timeCost = -1;
            if (playStartTime > 0) {
                timeCost = SystemClock.elapsedRealtime() - playStartTime;
            }
            playStartTime = -1;
            videoActive = false;
            AdStatsReporter.reportShow(context, "ironsource", sid, rewarded ? 2 : 3, timeCost);
            dispatchEvent(2, new AdResult(rewarded, clicked, rewardBundle));
            rewarded = false;
            clicked = false;
            playing = false;
            rewardBundle = null;
        }

        @Override
        public void onRewardedVideoAvailabilityChanged(boolean b) {
            if (b) {
                AdStatsReporter.reportError(context, sid, 200);
                dispatchEvent(3, new IronSourceRewardedAd(placementName));
            }
        }

        @Override
        public void onRewardedVideoAdStarted() {

        }

        @Override
        public void onRewardedVideoAdEnded() {
            rewarded = true;
        }

        @Override
        public void onRewardedVideoAdRewarded(Placement placement) {
            Bundle bundle = new Bundle();
            bundle.putString("item", placement.getRewardName());
            bundle.putInt("amount", placement.getRewardAmount());
            rewardBundle = bundle;
            rewarded = true;
        }

        @Override
        public void onRewardedVideoAdShowFailed(IronSourceError ironSourceError) {
            int ironSourceErrorCode = ironSourceError.getErrorCode();
            dispatchEvent(4, ironSourceError.getErrorMessage());
            AdStatsReporter.reportError(context, sid, ironSourceErrorCode);
        }

        @Override
        public void onRewardedVideoAdClicked(Placement placement) {
            clicked = true;
            AdStatsReporter.reportSid(context, "ironsource", sid);
        }
    };
}
