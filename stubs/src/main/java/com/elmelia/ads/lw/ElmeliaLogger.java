/*
 * Stand-in for the Elmelia mediation host's logger: hands on to android.util.Log.
 */
package com.elmelia.ads.lw;

import android.util.Log;

public class ElmeliaLogger {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
