/*
 * Stand-in for the Elmelia ("LVDO") mediation host's ad utilities: runOnUiThread runs the task at once on the
 * main thread, else posts it to the main looper.
 */
package com.elmelia.ads.lw;

import android.os.Handler;
import android.os.Looper;

public class LVDOAdUtil {

    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
