/*
 * Entry point of the SDK. It takes the slot configuration JSON, holds the launch channel and
 * supplies the server base URL to every request.
 */
package com.duapps.ad.base;

import android.content.Context;

/**
 * DU 广告 SDK 初始化入口
 */
public class DuAdNetwork {
    /** 设置项: DU 广告服务器地址 */
    public static final String SERVER_URL_PROPERTY = "duapps.ad.server";
    private static final String DEFAULT_SERVER_URL = "https://api.mobula.sdk.duapps.com/adunion";

    /**
     * Null until setChannel() is called; PackageChangeHandler.getLcValue() returns it as is.
     */
    private static String channel;

    /**
     * @param json {"native":[{"pid":N,"fbid":"..."}],"video":[{"pid":M}]}
     */
    public static void init(Context context, String json) {
        // Slots from the JSON are merged into the PidConfig singleton. Parse errors are only
        // logged, so init still sets the flag below.
        PidConfig.getInstance(context).parse(json);
        // 视频 SDK 启动时检查此项, 确认 DuAdNetwork 已初始化
        context.getSharedPreferences("video_pref_def", Context.MODE_PRIVATE).edit().putInt("du_ad_network_init", 1).apply();
    }

    public static void setChannel(String launchChannel) {
        channel = launchChannel;
    }

    public static String getChannel() {
        return channel;
    }

    /** DU 服务器地址, 所有服务器请求都从这里读取 */
    public static String getServerUrl() {
        // Read on every call, so setting the system property redirects all later requests without
        // re-initialising.
        return System.getProperty(SERVER_URL_PROPERTY, DEFAULT_SERVER_URL);
    }
}
