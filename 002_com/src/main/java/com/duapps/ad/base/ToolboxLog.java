/*
 * A logging facade in which isDebug always returns false and verbose, debug, info and warning
 * discard their arguments. Only the two error methods write to the platform log, under one fixed
 * tag.
 */
package com.duapps.ad.base;

import android.util.Log;

public class ToolboxLog {


    public static boolean isDebug() {
        return false;
    }
  
    public static void verbose(String tag, String message) {
    }

    public static void debug(String tag, String message) {
    }



    public static void info(String tag, String message) {
    }

    public static void warning(String tag, String message, Throwable throwable) {
    }

    public static void logError(String tag, String message) {
        Log.e("DX-Toolbox",formatMessage(tag, message));
    }

    public static void logErrorWithThrowable(String tag, String message, Throwable throwable) {
        Log.e("DX-Toolbox",formatMessage(tag, message), throwable);
    }

    /**
     * Formats a line as {thread}[tag] message; for example, thread main, tag GMS and message x
     * give {main}[GMS] x.
     */
    private static  String formatMessage(String tag, String message) {
        return new StringBuffer().append("{").append(Thread.currentThread().getName()).append("}")
                       .append("[").append(tag).append("] ").append(message).toString();
    }

}
