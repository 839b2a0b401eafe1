/*
 * A static entry point for the video ad SDK: init, environment and callback calls forward to
 * VideoAdSdk, consent is one process-wide static flag in AdStatusChecker, and the debug-log flag
 * and AdMob test device id are public static fields any caller may overwrite.
 */
package com.duapps.ad.video;

import android.content.Context;
import android.util.Log;

import com.duapps.ad.video2.AdStatusChecker;
import com.duapps.ad.video2.VideoAdManager;
import com.duapps.ad.video2.VideoAdSdk;

import java.util.Set;

/**
 * 视频类广告SDK入口类
 */
public class DuVideoAdSDK {
    /**
     * Set once at class load from the platform log level of the DAP_VIDEO tag; a later
     * setDebugLogEnable call replaces it.
     */
    public static boolean debugLogEnabled = Log.isLoggable("DAP_VIDEO", Log.DEBUG);
    public static String admobTestDeviceId = "";

    public static String getAdmobTestDeviceId() {
        return admobTestDeviceId;
    }

    public static String getVersionName(){
        return "thirdv1.1.0";
    }

    public static void setAdmobTestDeviceId(String admobTestDeviceId) {
        DuVideoAdSDK.admobTestDeviceId = admobTestDeviceId;
    }

    // sdk 初始化
    public static void init(Context context, String clientId) {
        VideoAdSdk.init(context.getApplicationContext(), clientId);
    }

    public static void setDebugLogEnable(boolean enable) {
        debugLogEnabled = enable;
    }

    public static void setEnvironment(String environment) {
        VideoAdSdk.setEnvironment(environment);
    }

    /**
     * The context argument is not used; the single static flag applies to every placement in the
     * process.
     */
    public static void setConsentStatus(Context context, boolean isUserConsent) {
        AdStatusChecker.consentStatus = isUserConsent;
    }

    public static boolean getConsentStatus(Context context) {
        return AdStatusChecker.consentStatus;
    }

    public static void setCallback(Callback callback) {
        VideoAdSdk.callback = callback;
    }

    /**
     * True only when the channel is a key of VideoAdManager.CHANNEL_ALIASES.
     */
    public static boolean isRainbowPriority(String channel){
        Set<String> channels = VideoAdManager.CHANNEL_ALIASES.keySet();
        return channels.contains(channel);
    }

    public interface Callback {

        void onStartShow();

        void onClick(int placementId, String channel);
    }
}
