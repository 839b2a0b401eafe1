/*
 * Debug logging with an elapsed-time prefix, plus helpers for the app version code, turning
 * drawables into bitmaps and center-cropping bitmaps. Logging does nothing until setDebug(true) is
 * called. Each message shows the milliseconds since the class was loaded or since the last reset.
 */
package com.syretor.android.ad.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.Log;

/**
 * 日志与常用工具
 */
public class AdUtils {

    private static final String TAG = "SyretorAd";

    /**
     * Static and process-wide; isDebug and isDebugMode both return it.
     */
    private static boolean debug = false;
    /**
     * elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes, so the
     * prefix is a true elapsed time.
     */
    private static long startTime = SystemClock.elapsedRealtime();

    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    public static boolean isDebug() {
        return debug;
    }

    public static boolean isDebugMode() {
        return debug;
    }

    /**
     * 重新开始计时, 之后的日志带上距此的毫秒数
     */
    public static void reset() {
        startTime = SystemClock.elapsedRealtime();
    }

    public static String getLogger(String name) {
        // For name "Loader" this gives "SyretorAd-Loader".
        return TAG + "-" + name;
    }

    public static void log(String format, Object... args) {
        log(TAG, format, args);
    }

    public static void log(String tag, String format, Object... args) {
        if (!debug) {
            return;
        }
        String msg = format;
        // The format is applied only when arguments are given, so a message containing % with no
        // arguments is logged unchanged.
        if (args != null && args.length > 0) {
            // log(String, String, Object...) 也会收到只带一个字符串参数的调用, 此时 format 可能是任意文本
            try {
                msg = String.format(format, args);
            } catch (Exception e) {
                // A bad format never throws; "x %d" with argument "a" logs as "x %d [a]".
                msg = format + " " + java.util.Arrays.toString(args);
            }
        }
        Log.d(tag, "[+" + (SystemClock.elapsedRealtime() - startTime) + "ms] " + msg);
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            // Any failure, such as an unknown package, gives 0.
            return 0;
        }
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable) {
            // Returns the drawable's own bitmap, not a new one.
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // A drawable with no intrinsic size reports -1, which becomes a 1x1 bitmap.
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * 居中裁剪成 width:height 的比例, 再缩放到 width x height
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
        // The larger ratio makes the scaled crop cover the target. For a 200x100 bitmap to 50x50,
        // scale is max(0.25, 0.5) = 0.5, so the crop is 100x100 taken from x 50, y 0, and it is
        // scaled to 50x50.
        float scale = Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        int cropWidth = Math.min(Math.round(width / scale), bitmap.getWidth());
        int cropHeight = Math.min(Math.round(height / scale), bitmap.getHeight());
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - cropWidth) / 2,
                (bitmap.getHeight() - cropHeight) / 2, cropWidth, cropHeight, matrix, true);
    }
}
