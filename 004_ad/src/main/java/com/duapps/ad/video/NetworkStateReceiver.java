/*
 * Updates the shared networkAvailable flag on each connectivity broadcast. Only when connected
 * does it notify EventReporter listeners asynchronously: a Wi-Fi link produces two notifications
 * and any other link produces one.
 */
package com.duapps.ad.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.duapps.ad.video2.AdStatusChecker;
import com.duapps.ad.video2.EventReporter;

/**
 * 网络变化: 更新网络状态, 网络连上时在事件总线上发 8 ("CN_AVAILABLE", wifi 时再发 "CW_AVAILABLE")
 */
public class NetworkStateReceiver extends BroadcastReceiver {
    /**
     * Static and written on every broadcast, it stays at its default false until the first
     * broadcast arrives.
     */
    public static boolean networkAvailable;

    @Override
    public void onReceive(Context context, Intent intent) {
        networkAvailable = AdStatusChecker.isNetworkAvailable(context);
        // A disconnect posts nothing; only the flag changes.
        if (networkAvailable) {
            EventReporter.instance.notifyListenersAsync(8, "CN_AVAILABLE", null);
            if (AdStatusChecker.getNetworkType(context) == ConnectivityManager.TYPE_WIFI) {
                EventReporter.instance.notifyListenersAsync(8, "CW_AVAILABLE", null);
            }
        }
    }
}
