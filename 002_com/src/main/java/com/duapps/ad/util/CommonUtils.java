/*
 * Holds stateless static helpers: an encoding with a custom 64-entry table, checks for installed
 * packages and network state, hex and gzip conversion, reflection lookups, decryption of hex
 * payloads through DataCipher, a browser priority list, and preference commits. Apart from the
 * constant encodeTable there is no shared state. Most helpers swallow failures and return null,
 * false or an empty value. gzipCompress and decryptWithKey instead rethrow checked exceptions
 * unchecked through sneakyThrow.
 */
package com.duapps.ad.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.duapps.ad.base.ConfigHelper;
import com.duapps.ad.base.ToolboxLog;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;

public class CommonUtils {
    /**
     * 使用自定义码表进行Base64编码, 不足3字节的部分以'$'补齐
     *
     * @param s
     * @return
     */
    public static String encode(String s) {
        // Pads with '$' until the byte count is a multiple of 3. For example, 4 bytes give m=1, so
        // two '$' are added for 6 bytes and 8 output chars. An empty string gives an empty result.
        // Bytes come from the platform default charset.
        int m = s.getBytes().length % 3;
        while (m > 0 && m < 3) {
            s += '$';
            m++;
        }
        int outputSize = s.getBytes().length / 3 * 4;

        byte[] bytes = s.getBytes();
        byte[] code = new byte[outputSize];

        int i = 0;
        int j = 0;

        // Each 3-byte group yields four 6-bit indices: the top 6 bits of byte 0; the low 2 bits of
        // byte 0 with the top 4 of byte 1; the low 4 of byte 1 with the top 2 of byte 2; and the
        // low 6 of byte 2. The masks strip sign extension, so every index stays in 0..63.
        while (i < bytes.length) {
            j = (bytes[i] & 0xfc) >> 2;
            code[(i / 3 * 4)] = encodeTable[j];
            j = (bytes[i] & 0x03) << 4;
            j = j + ((bytes[i + 1] & 0xf0) >> 4);
            code[(i / 3 * 4) + 1] = encodeTable[j];
            j = (bytes[i + 1] & 0x0f) << 2;
            j = j + ((bytes[i + 2] & 0xc0) >> 6);
            code[(i / 3 * 4) + 2] = encodeTable[j];
            code[(i / 3 * 4) + 3] = encodeTable[bytes[i + 2] & 0x3f];
            i = i + 3;
        }
        return new String(code);
    }

    /**
     * Has 64 entries, one for each 6-bit value that encode produces.
     */
    private static final byte[] encodeTable = { 0x30, 0x4B, 0x61, 0x6A, 0x44, 0x37, 0x41, 0x5A, 0x63, 0x46, 0x32, 0x51, 0x6E, 0x50, 0x72, 0x35, 0x66,
            0x77, 0x69, 0x48, 0x52, 0x4E, 0x79, 0x67, 0x6D, 0x75, 0x70, 0x55, 0x54, 0x49, 0x58, 0x78, 0x36, 0x39, 0x42, 0x57, 0x62, 0x2D, 0x68, 0x4D, 0x43,
            0x47, 0x4A, 0x6F, 0x5F, 0x56, 0x38, 0x45, 0x73, 0x6B, 0x7A, 0x31, 0x59, 0x64, 0x76, 0x4C, 0x33, 0x34, 0x6C, 0x65, 0x74, 0x71, 0x53, 0x4F };

    /**
     * 检测指定包名的应用是否安装
     * 
     * @param context
     * @param packageName
     * @return true 已安装 false 未安装
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        // getPackageInfo throws when the package is absent, so any exception is treated as not
        // installed.
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 通过指定包名打开应用
     * 
     * @param context
     * @param packageName
     */
    public static void launchApp(Context context, String packageName) {
        try {
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            if (null != launchIntent) {
                // NEW_TASK is required to start an activity from a non-activity context. If the
                // package has no launch intent, nothing happens.
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launchIntent);
            }
        } catch (Exception e) {

        }
    }

    /**
     * check whether the network is available or not;
     *
     * @param context
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager == null)
            return false;

        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        // A network that is still connecting also counts as available.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * @return Whether the current API is 3.0 or later
     */
    public static boolean isHoneycombOrLater() {
        return android.os.Build.VERSION.SDK_INT >= 11;
    }

    /**
     * 将字节数组转成16进制字符串
     *
     * @param b
     * @return
     */
    public static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        int len = b.length;
        for (int i = 0; i < len; i++) {
            // Masking gives 0..255. A single hex digit gets a leading zero, so byte 0x0A becomes
            // "0a". The output is lowercase and has 2 chars per byte.
            String strTmp = Integer.toHexString(0xFF & b[i]);
            if (strTmp.length() == 1)
                sb.append('0');
            sb.append(strTmp);
        }
        return sb.toString();
    }

    public static void closeQuietly(Closeable closeable) {
        try {
            if (null == closeable)
                return;
            closeable.close();
        } catch (IOException e) {
            // do nothing
        }
    }

    public static void checkSid(int sid) {
        // Zero and negative sids are rejected with an unchecked exception.
        if (sid <= 0) {
            throw new IllegalArgumentException("your sid(" + sid + ") is invalid, Please check it ");
        }
    }

    /**
     * 压缩一个字符串
     *
     * @param str
     * @return
     */
    public static byte[] gzipCompress(String str) {
        // Null or empty input returns zero bytes, not a gzip stream. close runs before toByteArray
        // so that the gzip trailer is written.
        if (str == null || str.length() == 0) {
            return new byte[0];
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip;
        try {
            gzip = new GZIPOutputStream(out);
            gzip.write(str.getBytes("UTF-8"));
            gzip.close();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
        return out.toByteArray();
    }

    /**
     * 抛出异常栈信息
     * 
     * @param exception
     * @return
     */
    public static String stackTraceToString(Throwable exception) {
        // Writes the message, then each frame's text, with the class name and line number appended
        // without a separator.
        StackTraceElement[] elemArr = exception.getStackTrace();
        StringBuilder buf = new StringBuilder("");
        buf.append(exception.getMessage());
        buf.append('\n');
        for (StackTraceElement element : elemArr) {
            buf.append(element.toString());
            buf.append('\n');
            buf.append(element.getClassName());
            buf.append(element.getLineNumber());
        }
        return buf.toString();
    }

    public static boolean isClassAvailable(String clsName) {
        if (TextUtils.isEmpty(clsName)) {
            return false;
        }
        Class<?> cls = loadClass(clsName);
        return (cls != null);
    }

    public static Class<?> loadClass(String clsName) {
        if (TextUtils.isEmpty(clsName)) {
            return null;
        }
        Class<?> cls = null;
        try {
            // Catches every Throwable, including linkage errors, so any load failure returns null.
            cls = Class.forName(clsName);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return cls;
    }

    public static String decryptPostback(String postback) {
        return decryptWithKey(postback, "YOUR_POSTBACK_KEY", "postback");
    }

    public static String decryptStOnline(String stOnline) {
        return decryptWithKey(stOnline, "YOUR_ONLINE_ST_KEY", "stOnline");
    }

    /**
     * Parses data as hex, derives a long from the aad bytes at offset 0, and decrypts with the key
     * bytes. The result is trimmed. Null or empty data returns "". Any failure is rethrown
     * unchecked.
     */
    private static String decryptWithKey(String data, String key, String aad) {
        try {
            if (TextUtils.isEmpty(data)) {
                return "";
            }
            byte[] ds = hexToBytes(data);
            long aad_crc = DataCipher.toLong(aad.getBytes("UTF-8"), 0);
            byte[] input = DataCipher.decrypt(ds, key.getBytes("UTF-8"), aad_crc);
            return new String(input).trim();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    private static byte[] hexToBytes(String hexString) {
        // Reads two hex chars per byte, so "0aff" gives {0x0a, (byte)0xff}. An odd trailing char
        // is ignored, and non-hex text throws NumberFormatException.
        byte[] bytes = new byte[hexString.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hexString.substring(i * 2, (i + 1) * 2), 16);
        }
        return bytes;
    }



    /**
     * Get the priority list of browsers, as configured.
     *
     * 获得游览器的优先级列表, 根据配置项
     *
     * @param context
     * @return
     */
    public static List<String> getPriorityBrowsers(Context context) {
        List<String> browsers = new ArrayList<String>();

        // Uses the configured JSON array only if it parses and is non-empty. An empty array or a
        // parse error falls back to the fixed default list.
        boolean hasPriorityFromServer = false;
        String configuredPriorityList = ConfigHelper.getBrowserPriorityList(context);
        if (!TextUtils.isEmpty(configuredPriorityList)) {
            try {
                JSONArray priorityJSONArray = new JSONArray(configuredPriorityList);
                if (priorityJSONArray.length() > 0) {
                    hasPriorityFromServer = true;
                    for (int i = 0; i < priorityJSONArray.length(); i++) {
                        browsers.add(priorityJSONArray.optString(i));
                    }
                }
            } catch (JSONException e) {
                ToolboxLog.info("Utils", "Something unexpected happened when get priority browsers.");
            }
        }

        // just set default browser if no priority list is configured.
        if (!hasPriorityFromServer) {
            browsers.add("com.UCMobile");
            browsers.add("com.UCMobile.intl");
            browsers.add("com.uc.browser.en");
            browsers.add("com.android.chrome");
            browsers.add("com.opera.browser");
            browsers.add("com.opera.mini.native");
            browsers.add("com.baidu.browser.inter");
            browsers.add("com.baidu.browser.inter.mini");
            browsers.add("org.mozilla.firefox");
            browsers.add("org.mozilla.firefox_beta");
            browsers.add("cn.mozilla.firefox");
            browsers.add("com.tencent.mtt.intl");
            browsers.add("com.tencent.mtt");
            browsers.add("com.qihoo.browser");
            browsers.add("com.ksmobile.cb");
            browsers.add("sogou.mobile.explorer");
            browsers.add("mobi.mgeek.TunnyBrowser");
        }
        return browsers;
    }

    /**
     * Looks up public methods, including inherited ones. A missing method gives null instead of an
     * exception.
     */
    public static Method getMethod(Class<?> cls, String methodName, Class<?>[] argsType) {
        Method m = null;
        try {
            m = cls.getMethod(methodName, argsType);
        } catch (NoSuchMethodException e) {
        }
        return m;
    }

    public static Method getMethodByName(String className, String methodName, Class<?>[] argsType) {
        Method m = null;
        try {
            Class<?> cls = Class.forName(className);
            m = getMethod(cls, methodName, argsType);

        } catch (ClassNotFoundException e) {
        }
        return m;
    }

    /**
     * Any invocation failure returns null, which looks the same as a method that returns null.
     */
    public static Object invokeMethod(Object obj, Method method, Object[] args) {
        Object result = null;
        try {
            result = method.invoke(obj, args);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Get android id
     * 
     * @param ctx
     * @return
     */
    public static String getAndroidId(Context ctx) {
        // Returns "" if the lookup throws.
        String value = "";
        try {
            value = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            ToolboxLog.logErrorWithThrowable("HttpParamsHelper", "Failed to get the getAndroidId info.", e);
        }
        return value;
    }

    /**
     * 多数据写入
     *
     * @param editor
     */
    public static void commitEdits(SharedPreferences.Editor editor) {
        // Uses a synchronous commit at API level 8 and below, where apply is not available.
        if (android.os.Build.VERSION.SDK_INT <= 8) {
            editor.commit();
        } else {
            editor.apply();
        }
    }

    /**
     * Reports whether the named native ad class can be loaded in this process.
     */
    public static boolean hasFacebookAds() {
        return CommonUtils.isClassAvailable("com.facebook.ads.NativeAd");
    }

    public static boolean hasGoogleAds() {
        return CommonUtils.isClassAvailable("com.google.android.gms.ads.formats.NativeContentAd");
    }

    /**
     * 不声明地重新抛出受检异常
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so a checked exception escapes without being declared. The
        // RuntimeException return type lets callers write "throw sneakyThrow(e)"; the method never
        // actually returns.
        throw (T) thrown;
    }

}
