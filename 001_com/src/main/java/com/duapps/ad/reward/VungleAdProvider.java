/*
 * Turns Vungle events for one ad position into stat reports and event notifications. load asks
 * VungleManager to start the SDK once per instance, and when the SDK is ready a message on the
 * main looper asks Vungle to load this placement. The listener, reached through VungleManager,
 * times each play, keeps the showing flag between start and end, and passes codes 1 to 4 to
 * notifyAdEvent. When the ad is unavailable, loads are retried every 30 seconds, up to five times.
 */
package com.duapps.ad.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.duapps.ad.video.AdResult;
import com.vungle.publisher.VungleAdEventListener;
import com.vungle.publisher.VunglePub;

/**
 * 基于Vungle的激励创建器
 */
public class VungleAdProvider extends BaseAdManager<AdProvider> implements Handler.Callback {
    private static final String TAG = VungleAdProvider.class.getSimpleName();

    /**
     * 播放开始时间
     */
    private long playStartTime = -1;
    private String placementReferenceId;
    private Handler handler = new Handler(Looper.getMainLooper(), this);
    private int failedLoadCount;
    VungleAdEventListener adListener = new VungleAdEventListener() {
        @Override
        public void onAdEnd(String placementReferenceId, boolean wasSuccessfulView, boolean wasCallToActionClicked) { // 视频播放结束
            // Duration stays -1 when no start was timed, e.g. an end event with no recorded
            // onAdStart.
            long duration = -1;
            if (playStartTime > 0) {
                duration = SystemClock.elapsedRealtime() - playStartTime;
            }
            playStartTime = -1;
            showing = false;
            // The show result is 2 for a successful view and 3 otherwise.
            AdStatsReporter.reportShow(context, "vungle", adPosition,
                    wasSuccessfulView ? 2 : 3, duration);
            if (wasCallToActionClicked) {
                AdStatsReporter.reportClick(context, "vungle", adPosition);
            }
            notifyAdEvent(2, new AdResult(wasSuccessfulView, wasCallToActionClicked));
        }

        @Override
        public void onAdStart(String placementReferenceId) { // 视频播放开始
            playStartTime = SystemClock.elapsedRealtime();
            showing = true;
            AdStatsReporter.reportVungle(context, adPosition, 1);
            notifyAdEvent(1, null);
        }

        @Override
        public void onUnableToPlayAd(String placementReferenceId, String reason) { // 视频广告异常
            notifyAdEvent(4, reason);
        }

        @Override
        public void onAdAvailabilityUpdate(String placementReferenceId, boolean isAdAvailable) { // 广告可用状态性发生变化
            if (isAdAvailable) {
                failedLoadCount = 0;
                AdStatsReporter.reportEvent(context, adPosition, 200, "vge");
                // Resetting the count gives a later unavailability five fresh retries; code 3
                // carries a source for this instance's placement id.
                notifyAdEvent(3, new VungleAdSource(VungleAdProvider.this.placementReferenceId));
            } else {
                // 如果未加载成功，30秒后再次尝试
                if (failedLoadCount < 5) {
                    // With the counter starting at 0, the checks at 0 through 4 each schedule a
                    // retry, so five retries follow before further unavailable updates are
                    // ignored.
                    scheduleLoad(30000L);
                    ++failedLoadCount;
                }
            }
        }
    };

    public VungleAdProvider(Context context, int adPosition) {
        super(context, adPosition, "vungle");
        placementReferenceId = VideoSdk.getVgid(adPosition);
    }

    @Override
    public final void onDestroy() {
    }

    @Override
    public final void load(Context context, AdConfig config) {
        // Guards against repeat calls; this class never clears the flag, so later load calls do
        // nothing.
        if (loadRequested) {
            return;
        }
        VungleManager.init(context, this, placementReferenceId, new ReadyListener() {
            @Override
            public void onReady() {
                scheduleLoad(0L);
            }
        });
        loadRequested = true;
    }

    private void scheduleLoad(long delayMillis) {
        handler.sendEmptyMessageDelayed(0x522, delayMillis);
    }

    @Override
    public final void onResume() {
        VunglePub.getInstance().onResume();
    }

    @Override
    public final void onPause() {
        VunglePub.getInstance().onPause();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 0x522: { // 加载广告
                // Dropping any still-pending load messages folds several scheduled loads into this
                // one request.
                handler.removeMessages(0x522);
                VunglePub.getInstance().loadAd(placementReferenceId);
                break;
            }
        }
        // Returning false lets the Handler go on to its own handleMessage.
        return false;
    }

    public interface ReadyListener {
        /**
         * vungle 就绪回调
         */
        void onReady();
    }
}
