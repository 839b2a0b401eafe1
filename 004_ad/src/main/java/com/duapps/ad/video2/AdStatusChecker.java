/*
 * Answers environment questions for the ad SDK: whether the network can be used, which kind of
 * network is active, whether a class can be loaded, and how many pixels a dp value spans. The
 * network check first confirms the internet and network-state permissions through hasPermission
 * and remembers a positive answer in a static flag. It then asks ConnectivityManager for the
 * active network. The enabled switch short-circuits it to false.
 */
package com.duapps.ad.video2;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.app.AppOpsManagerCompat;
import android.support.v4.content.PermissionChecker;

import java.util.HashMap;

/**
 * 广告业务SDK状态检查器，
 */
public final class AdStatusChecker {
    /**
     * Caches only success: once true, the permission checks are skipped for the life of the
     * process, while a false result is recomputed on every call.
     */
    private static boolean internetPermissionGranted = false;
    public static boolean enabled = true; // 内部使用的开关
    public static boolean consentStatus;

    /**
     * Maps a permission to the SDK level it applies from. Nothing in this class adds entries, so
     * lookups give null and every permission goes through hasPermission.
     */
    private final static HashMap<String, Integer> minSdkByPermission;

    static {
        minSdkByPermission = new HashMap<>(8);
    }


    /**
     * 网络是否可用（如果系统没开启网络权限, 返回false）
     */
    public static boolean isNetworkAvailable(Context context) {
        try {
            if (!enabled) {
                return false;
            }

            if (!internetPermissionGranted) {
                String[] requiredPermissions = new String[]{Manifest.permission.INTERNET};
                boolean hasAllPermissions = true;
                String permission;
                for (int i = 0; i < requiredPermissions.length; i++) {
                    permission = requiredPermissions[i];
                    Integer minSdkVersion = minSdkByPermission.get(permission);

                    // A permission counts as held when the device runs below its mapped minimum
                    // SDK, or when hasPermission grants it; with no mapping, only the second test
                    // applies.
                    boolean hasGranted = (minSdkVersion != null && Build.VERSION.SDK_INT < minSdkVersion) || AdStatusChecker.hasPermission(context, permission);

                    if (hasGranted) {
                        continue;
                    }

                    hasAllPermissions = false;
                    break;
                }

                // Network-state access is required as well, because getActiveNetworkInfo below
                // needs it.
                internetPermissionGranted = hasAllPermissions && AdStatusChecker.hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE);

                if (!internetPermissionGranted) {
                    return false;
                }
            }

            ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = null;
            if (conn != null) {
                networkInfo = conn.getActiveNetworkInfo();
                // Connecting counts as available, so a link that is still being set up already
                // returns true.
                return networkInfo != null && networkInfo.isConnectedOrConnecting();
            }
            return false;
        } catch (Exception ignored) {
            // Any exception is printed and treated as no network.
            ignored.printStackTrace();
        }
        return false;
    }

    /**
     * dp转相素。<br/>
     * <br/>
     * 例如 dp2px(context, 0.5f) 转换0.5dp为相素.<br/>
     */
    public static int dp2px(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;

        // Adding 0.5 before truncation rounds to the nearest pixel: 0.5dp at density 3.0 gives 1.5
        // + 0.5 = 2.0, so 2 pixels.
        return (int) (dp * scale + 0.5f);
    }

    /**
     * get current network type
     *
     * @return 1 WIFI, 2 mobile, 0 otherwise
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager == null) {
            return 0;
        }
        NetworkInfo activeNetInfo = connManager.getActiveNetworkInfo();
        if (activeNetInfo == null) {
            return 0;
        } else {
            int type = activeNetInfo.getType();


            // Only mobile and Wi-Fi are told apart; any other active type, such as Ethernet, falls
            // through to 0.
            switch (type) {
                case ConnectivityManager.TYPE_MOBILE:
                    return 2;
                case ConnectivityManager.TYPE_WIFI:
                    return 1;
            }
        }
        return 0;
    }

    public static boolean isClassPresent(String className) {
        try {
            // Class.forName also initializes the class when it is found; only a missing class is
            // caught, and other linkage errors propagate.
            Class.forName(className);
        } catch (ClassNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * 通过SDK版本比较，以及权限检查(小米增强)，判断当前进程(myUid)是否拥有相关权限
     */
    private static boolean hasPermission(Context context, String permission) {

        // On Android M and later, for one particular manufacturer, the app-op must be allowed in
        // addition to the runtime permission; everywhere else only the runtime check runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
            String op = AppOpsManagerCompat.permissionToOp(permission);
            if (op == null) {
                // A permission with no app-op has nothing extra to check, so it is treated as
                // granted without running the runtime check.
                return true;
            } else {
                // noteOp records a use of the operation for this app's uid, as well as returning
                // its mode.
                int noteOp = AppOpsManagerCompat.noteOp(context, op, android.os.Process.myUid(), context.getPackageName());
                return noteOp == AppOpsManagerCompat.MODE_ALLOWED && PermissionChecker.checkSelfPermission(context, permission) == PermissionChecker.PERMISSION_GRANTED;
            }
        } else {
            try {
                return PermissionChecker.checkSelfPermission(context, permission) == PermissionChecker.PERMISSION_GRANTED;
            } catch (RuntimeException e) {
                // A runtime exception from the permission check is read as not granted.
                return false;
            }
        }
    }
}
