/*
 * Writes Android log lines under one fixed tag, each prefixed with the calling thread's name and a
 * module label; debug lines appear only while the SDK's global debug flag is set, while errors are
 * always logged with their throwable.
 */
package com.duapps.ad.reward;

import android.util.Log;

import com.duapps.ad.video.DuVideoAdSDK;

public final class DebugLog {

    public static void logDebug(String msg) {
        if (DuVideoAdSDK.debugLogEnabled) {
            Log.d("DX-Toolbox-vSDK", formatMessage("userLog", msg));
        }
    }

    public static void logError(String modelName, String detail, Throwable e) {
        Log.e("DX-Toolbox-vSDK", formatMessage(modelName, detail), e);
    }

    /**
     * Example: on thread "main", formatMessage("userLog", "hi") returns "{main}[userLog] hi".
     */
    public static String formatMessage(String modelName, String detail) {
        return (new StringBuffer())
                .append("{")
                .append(Thread.currentThread().getName())
                .append("}[")
                .append(modelName)
                .append("] ")
                .append(detail)
                .toString();
    }
}
