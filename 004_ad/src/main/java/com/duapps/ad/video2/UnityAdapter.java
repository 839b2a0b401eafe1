/*
 * Connects the Unity Ads SDK to the BaseVideoAd flow for one slot under the "unity" channel name.
 * loadAd starts the SDK once through UnityAdLauncher on the main thread, using the game id from
 * VideoAdSdk. After that, the callbacks in adsListener report ready, start, finish and error
 * events through AdEventReporter and pass results on with sendResult.
 */
package com.duapps.ad.video2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.duapps.ad.AdError;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

public class UnityAdapter extends BaseVideoAd<VideoAdItem> implements Handler.Callback {
    private static final String logTag = UnityAdapter.class.getSimpleName();
    static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String gameId;
    /**
     * -1 means no play is in progress; it is set on start and reset on finish.
     */
    private long playStartMillis = -1L;
    /**
     * Starts at 0, so the first ready event is reported at once unless the device booted less than
     * 4 s earlier. Ready events inside the window still reach sendResult.
     */
    private long lastReadyReportMillis;

    public UnityAdapter(Context context, int slotId) {
        super(context, slotId, "unity");
        this.gameId = VideoAdSdk.getUtGid();
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = false;
        switch (msg.what) {
            default:
        }
        return handled;
    }

    @Override
    public final void loadAd(final Context context, AdConfig config) {
        if (initialized) {
            return;
        }
        // 调用sdk初始化
        if (Looper.myLooper() == Looper.getMainLooper()) {
            UnityAdLauncher.initialize(context, UnityAdapter.this, gameId);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    UnityAdLauncher.initialize(context, UnityAdapter.this, gameId);
                }
            });
        }
        // Set right after posting, before any posted initialization has run, so a second loadAd
        // returns early even while the first is still pending.
        initialized = true;
    }

    @Override
    public final void scheduleRetry(long delay) {
    }

    @Override
    public final void requestAd() {
    }

    // Unity回调实现类，必须实现接口IUnityAdsListener
    IUnityAdsListener adsListener = new IUnityAdsListener() {
        @Override
        public final void onUnityAdsReady(final String placementId) {
            // 就绪上报最多每4秒一次
            if (SystemClock.elapsedRealtime() - lastReadyReportMillis >= 4000L) {
                // Reports use the adapter's slot id, UnityAdapter.this.placementId, because the
                // listener parameter of the same name is the SDK's placement string.
                AdEventReporter.reportUte(appContext, UnityAdapter.this.placementId, 200);
                lastReadyReportMillis = SystemClock.elapsedRealtime();
            }
            sendResult(3, new UnityReadyEvent(placementId));
        }

        // 广告开始播放时调用
        @Override
        public final void onUnityAdsStart(String placementId) {
            playStartMillis = SystemClock.elapsedRealtime();
            showing = true;
            AdEventReporter.reportUnityEvent(appContext, UnityAdapter.this.placementId, 1);
            sendResult(1, null);
        }

        // 在广告展示结束之后被调用
        @Override
        public final void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
            long playTimeMillis = -1;

            // 上报广告播放时长
            if (playStartMillis > 0) {
                // A start at elapsed 10000 ms and a finish at 25000 ms give 15000. A finish with
                // no recorded start keeps -1, and the report then leaves the time out.
                playTimeMillis = SystemClock.elapsedRealtime() - playStartMillis;
            }
            playStartMillis = -1;
            showing = false;

            boolean completed = (finishState == UnityAds.FinishState.COMPLETED);
            AdEventReporter.reportUnityResult(appContext, UnityAdapter.this.placementId, completed, playTimeMillis);

            if (completed) {
                // A completed play sends result 5 and then 7; any other finish state sends only 7.
                sendResult(5, null);
            }
            sendResult(7, null);
        }

        // 在广告出错时调用
        @Override
        public final void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String s) {
            // The error code is the ordinal of the SDK's error enum, and the result is sent before
            // the ute report.
            sendResult(4, new AdError(unityAdsError.ordinal(), s));
            AdEventReporter.reportUte(appContext, UnityAdapter.this.placementId, 1001);
        }
    };

}
