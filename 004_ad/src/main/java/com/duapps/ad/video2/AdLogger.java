/*
 * Formats log lines as {thread}[tag] message. It prints them to standard output when the SDK debug
 * flag is on, or sends them to the Android error log together with a throwable.
 */
package com.duapps.ad.video2;

import android.util.Log;

import com.duapps.ad.video.DuVideoAdSDK;

import java.io.PrintStream;

/**
 * 日志辅助类
 */
public final class AdLogger {

    public static void printDebug(String message) {
        if (DuVideoAdSDK.debugLogEnabled) {
            PrintStream ps = System.out;
            ps.println(AdLogger.format("DAP_VIDEO", message));
        }
    }

    public static void debug(String tag, String message) {
        // The tagged text is formatted again inside printDebug, so the output carries two
        // prefixes, for example {main}[DAP_VIDEO] {main}[Net] msg.
        AdLogger.printDebug(AdLogger.format(tag, message));
    }

    public static void error(String tag, String message, Throwable throwable) {
        String content = AdLogger.format(tag, message);
        // Errors are logged whatever the debug flag says, under a fixed tag; the caller's tag
        // appears only inside the text.
        Log.e("Sample-vSDK", content, throwable);
    }

    public static String format(String tag, String message) {
        return new StringBuffer("{").append(Thread.currentThread().getName()).
                append("}").append("[").append(tag).append("] ").
                append(message).toString();
    }
}
