/*
 * Stand-in for the Android support library's AppOpsManagerCompat (served only as an aar):
 * the members the project calls, handed on to the framework's AppOpsManager.
 */
package android.support.v4.app;

import android.app.AppOpsManager;
import android.content.Context;

/**
 * This stub always calls the framework, unlike the support library, which returns null and
 * MODE_IGNORED below API 23.
 */
public final class AppOpsManagerCompat {
    public static final int MODE_ALLOWED = AppOpsManager.MODE_ALLOWED;

    private AppOpsManagerCompat() {
    }

    public static String permissionToOp(String permission) {
        return AppOpsManager.permissionToOp(permission);
    }

    public static int noteOp(Context context, String op, int uid, String packageName) {
        AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        return manager.noteOpNoThrow(op, uid, packageName);
    }
}
