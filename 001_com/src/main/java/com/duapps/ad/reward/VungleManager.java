/*
 * Holds the process-wide Vungle SDK setup and routes its ad events to VungleAdProvider instances
 * by placement id. The first init call starts the SDK with every placement id and installs one
 * listener. For each event, that listener looks up the provider mapped to the event's placement
 * and falls back to the default provider. Ready listeners are queued until the SDK reports success
 * and run at once after that. All state is static, so every provider shares one map, one default
 * and one set of flags.
 */
package com.duapps.ad.reward;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.vungle.publisher.VungleAdEventListener;
import com.vungle.publisher.VungleInitListener;
import com.vungle.publisher.VunglePub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 视频广告播放管理器
 */
public class VungleManager {
    private static final String TAG = VungleManager.class.getSimpleName();
    /**
     * Keyed by placement id; registering a second provider for the same id replaces the first.
     */
    private static Map<String, VungleAdProvider> adsByPlacement = new HashMap<>();
    /**
     * Receives events for placements with no mapped provider; the last init call with an empty
     * placement id sets it.
     */
    private static VungleAdProvider defaultAd;

    private static VungleAdEventListener adEventListener = new VungleAdEventListener() {
        @Override
        public void onAdEnd(String placementReferenceId, boolean wasSuccessfulView, boolean wasCallToActionClicked) { // 视频播放结束
            // Each callback uses the same lookup: the mapped provider first, then defaultAd. The
            // event is dropped if neither exists.
            VungleAdProvider ad = adsByPlacement.get(placementReferenceId);
            if (ad != null) {
                ad.adListener.onAdEnd(placementReferenceId, wasSuccessfulView, wasCallToActionClicked);
            } else if (defaultAd != null) {
                defaultAd.adListener.onAdEnd(placementReferenceId, wasSuccessfulView, wasCallToActionClicked);
            }
        }

        @Override
        public void onAdStart(String placementReferenceId) { // 视频播放开始
            VungleAdProvider ad = adsByPlacement.get(placementReferenceId);
            if (ad != null) {
                ad.adListener.onAdStart(placementReferenceId);
            } else if (defaultAd != null) {
                defaultAd.adListener.onAdStart(placementReferenceId);
            }
        }

        @Override
        public void onUnableToPlayAd(String placementReferenceId, String reason) { // 视频广告异常
            VungleAdProvider ad = adsByPlacement.get(placementReferenceId);
            if (ad != null) {
                ad.adListener.onUnableToPlayAd(placementReferenceId, reason);
            } else if (defaultAd != null) {
                defaultAd.adListener.onUnableToPlayAd(placementReferenceId, reason);
            }
        }

        @Override
        public void onAdAvailabilityUpdate(String placementReferenceId, boolean isAdAvailable) { // 广告可用状态性发生变化
            VungleAdProvider ad = adsByPlacement.get(placementReferenceId);
            if (ad != null) {
                ad.adListener.onAdAvailabilityUpdate(placementReferenceId, isAdAvailable);
            } else if (defaultAd != null) {
                defaultAd.adListener.onAdAvailabilityUpdate(placementReferenceId, isAdAvailable);
            }
        }
    };
    /**
     * Filled by init before success; onSuccess runs them in the order they were added.
     */
    private static List<VungleAdProvider.ReadyListener> initCallbacks = new ArrayList<>();
    private static boolean initialized = false;
    private static boolean ready = false;
    /**
     * 初始化器回调
     */
    private static VungleInitListener initListener = new VungleInitListener() {
        @Override
        public void onSuccess() {
            // Because ready is set before the loop, an init call made from inside a callback runs
            // its listener at once instead of adding to the list being iterated.
            ready = true;
            for (VungleAdProvider.ReadyListener callback : initCallbacks) {
                callback.onReady();
            }
        }

        @Override
        public void onFailure(Throwable throwable) {
            // An exception occurs in case of failure.
            Log.e(TAG, "vungle init fail!!");
            throwable.printStackTrace();
            // Clearing initialized lets the next init call start the SDK again; ready stays false,
            // so queued listeners keep waiting.
            initialized = false;
        }
    };

    /**
     * SDK初始化，包含AppID的注册和广告Placement的Prepare
     */
    public static void init(
            Context ctx,
            VungleAdProvider ad,
            String placementReferenceId,
            VungleAdProvider.ReadyListener listener) {
        // The flag is set first, so only the first call, or the first call after a failure, starts
        // the SDK.
        if (!initialized) {
            initialized = true;
            String appId = VideoSdk.getVgAppId();
            String[] placementReferenceIds = VideoSdk.getAllVgids();
            // Returning here leaves initialized true, and this listener is neither run nor queued,
            // and the provider is not registered.
            if (placementReferenceIds == null) {
                Log.e(TAG, "no vungle placement id found!");
                Log.e(TAG, "no vungle placement id found!");
                return;
            }
            VunglePub.getInstance().init(ctx, appId, placementReferenceIds, initListener);
            // Installing adEventListener here is what feeds SDK events into the routing above.
            VunglePub.getInstance().clearAndSetEventListeners(adEventListener);
        }
        // After success, a call gets its listener run synchronously.
        if (ready) {
            listener.onReady();
        } else {
            initCallbacks.add(listener);
        }
        // TextUtils.isEmpty treats null as empty, so a null or empty id makes the provider the
        // default.
        if (!TextUtils.isEmpty(placementReferenceId)) {
            if (ad != null) {
                adsByPlacement.put(placementReferenceId, ad);
            }
        } else {
            if (ad != null) {
                defaultAd = ad;
            }
            Log.e(TAG, "vungle placementId should not be null!!");
        }
    }
}
