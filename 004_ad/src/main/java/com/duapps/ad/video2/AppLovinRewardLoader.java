/*
 * Preloads AppLovin incentivized interstitials on the main thread and hands each loaded one,
 * together with this loader's four listeners, to an AppLovinRewardWrapper for later display. A
 * load starts when message 10 reaches handleMessage, which builds a new interstitial for the
 * placement's zone and preloads it with loadListener. During playback the listeners send result
 * codes and reports. The playback-ended and hidden callbacks both queue the next load, so a fresh
 * ad is fetched after each showing. loadAd must run first, because it creates the handler that
 * scheduleRetry posts to.
 */
package com.duapps.ad.video2;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;
import com.duapps.ad.AdError;

import java.util.Map;

public class AppLovinRewardLoader extends BaseVideoAd<VideoAdItem> implements Handler.Callback {
    private static final String TAG = AppLovinRewardLoader.class.getSimpleName();
    private Handler handler;
    private boolean rewarded = false;
    /**
     * Set when playback begins and cleared on hide; a reward only counts if this is set.
     */
    private boolean videoStarted = false;
    private AppLovinIncentivizedInterstitial interstitial;
    private long loadStartTime;
    /**
     * Holds the reward values from the last verified reward as strings, and is cleared when the ad
     * is hidden.
     */
    private Bundle rewardParams;

    private final AppLovinAdRewardListener rewardListener = new AppLovinAdRewardListener() {
        @Override
        public void userRewardVerified(AppLovinAd appLovinAd, Map<String, String> map) {
            // A null or empty map leaves the previous params in place, and entries with null keys
            // are left out.
            if (map != null && !map.isEmpty()) {
                final Bundle b = new Bundle();
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    String key = entry.getKey();
                    if (key != null) {
                        b.putString(key, entry.getValue());
                    }
                }
                rewardParams = b;
            }
        }

        @Override
        public void userOverQuota(AppLovinAd appLovinAd, Map<String, String> map) {
        }

        @Override
        public void userRewardRejected(AppLovinAd appLovinAd, Map<String, String> map) {
        }

        @Override
        public void validationRequestFailed(AppLovinAd appLovinAd, int i) {
        }

        @Override
        public void userDeclinedToViewAd(AppLovinAd appLovinAd) {
        }
    };

    private final AppLovinAdVideoPlaybackListener playbackListener = new AppLovinAdVideoPlaybackListener() {
        @Override
        public void videoPlaybackBegan(AppLovinAd appLovinAd) {
            sendResult(1, null);
            videoStarted = true;
            AdEventReporter.reportAppLovinEvent(appContext, placementId, 1);
        }

        @Override
        public void videoPlaybackEnded(AppLovinAd appLovinAd, double percentViewed, boolean b) {
            // The reward counts only if playback began for this showing and the third callback
            // argument b is true.
            if (videoStarted && b) {
                rewarded = true;
                sendResult(5, null);
            }
            // A reload is queued 1500 ms later even without a reward; adHidden queues another at
            // 500 ms, and handleMessage drops whichever is still queued when the first one runs.
            scheduleRetry(1500);
        }
    };

    private final AppLovinAdDisplayListener displayListener = new AppLovinAdDisplayListener() {
        @Override
        public void adDisplayed(AppLovinAd appLovinAd) {
            rewarded = false;
        }

        @Override
        public void adHidden(AppLovinAd appLovinAd) {
            // The result is reported before the flags are reset, because the report reads
            // rewarded.
            AdEventReporter.reportAppLovinResult(appContext, placementId, rewarded);
            sendResult(7, null);
            rewarded = false;
            videoStarted = false;
            rewardParams = null;
            scheduleRetry(500);
        }
    };

    private final AppLovinAdClickListener clickListener = new AppLovinAdClickListener() {
        @Override
        public void adClicked(AppLovinAd appLovinAd) {
            sendResult(6, null);
            AdEventReporter.reportTimeCheck(appContext, "applovin", placementId);
            if (VideoAdSdk.callback != null) {
                try {
                    VideoAdSdk.callback.onClick(placementId, "applovinvideo");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private final AppLovinAdLoadListener loadListener = new AppLovinAdLoadListener() {
        @Override
        public void adReceived(AppLovinAd appLovinAd) {
            // On success the wrapper takes the interstitial and the loader drops its own
            // reference, so the next load builds a new one.
            failCount = 0;
            long cost = SystemClock.elapsedRealtime() - loadStartTime;
            sendResult(3, new AppLovinRewardWrapper(
                    interstitial, rewardListener, playbackListener, displayListener, clickListener));
            AdEventReporter.reportAppLovinVideoEvent(placementId, 200, cost);
            interstitial = null;
        }

        @Override
        public void failedToReceiveAd(int i) {
            // A failure reports the SDK code with a cost of -1 and leaves the next attempt to the
            // inherited retry().
            sendResult(4, new AdError(i, "AppLovin errorCode: " + i));
            retry();
            AdEventReporter.reportAppLovinVideoEvent(placementId, i, -1);
        }
    };

    public AppLovinRewardLoader(Context context, int id) {
        super(context, id, "applovinvideo");
    }

    @Override
    public final void loadAd(final Context context, AdConfig config) {
        if (initialized) {
            return;
        }
        // initialized is set on every first call, so later calls return at once without
        // reinitializing the SDK.
        AppLovinSdk.initializeSdk(context);
        handler = new Handler(Looper.getMainLooper(), this);
        initialized = true;
    }

    @Override
    public final void scheduleRetry(long millis) {
        handler.sendEmptyMessageDelayed(10, millis);
    }

    @Override
    public final int getMaxRetry() {
        return 1;
    }

    @Override
    public final void requestAd() {
        // The first request waits 3000 ms, longer than the 500 ms used by the AdMob loader.
        scheduleRetry(3000);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 10:
                // This local shadows the field; the field is only assigned after preload has been
                // called.
                AppLovinIncentivizedInterstitial interstitial;
                handler.removeMessages(10);
                if (!AdStatusChecker.isNetworkAvailable(appContext)) {
                    retry();
                    break;
                }
                String zoneId = VideoAdSdk.getApplovinZoneId(placementId);
                // An empty zone id falls back to the context-only create call.
                if (TextUtils.isEmpty(zoneId)) {
                    interstitial = AppLovinIncentivizedInterstitial.create(appContext);
                } else {
                    interstitial = AppLovinIncentivizedInterstitial.create(zoneId, AppLovinSdk.getInstance(appContext));
                }
                interstitial.preload(loadListener);
                this.interstitial = interstitial;
                loadStartTime = SystemClock.elapsedRealtime();
                break;

            default:
                break;
        }
        return false;
    }
}
