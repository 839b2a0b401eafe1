package com.duapps.ad.util;

import android.os.Handler;
import android.os.Looper;

/**
 *
 * 主线程Handler
 */
public class MainHandler {
    private static Handler mainHandler = null;
    static {
        // Bound to the main looper at class load, so post() runs work on the UI thread from any
        // thread.
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * @return true if the current thread is the main ui thread of the app.
     */
    public static boolean isMainThread() {
        Looper mainLooper = Looper.getMainLooper();
        Looper current = Looper.myLooper();
        // myLooper() is null on a thread without a looper, which compares as false.
        return mainLooper.equals(current);
    }

    /**
     * Runs r in main thread
     * 
     * @param r
     */
    public static void post(Runnable r) {
        mainHandler.post(r);
    }
}
