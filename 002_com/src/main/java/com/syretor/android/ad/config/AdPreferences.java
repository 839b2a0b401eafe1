/*
 * Persists the ad module's device identity, update-throttle timestamp and daily counters in a
 * private SharedPreferences file through SharedPrefsStore. init creates the single instance once
 * with the application context. Its constructor derives a device id from the first available of
 * several sources and stores it. Quota counters are keyed per position and source, and load
 * counters per position. Each counter is paired with a last-update time, so a read resets a
 * counter whose last increment fell on an earlier local day.
 */
package com.syretor.android.ad.config;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AdPreferences extends SharedPrefsStore {

    private static AdPreferences instance;

    /**
     * Later calls leave the existing instance in place; getInstance returns null until this has
     * run once.
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new AdPreferences(context.getApplicationContext());
        }
    }

    public static AdPreferences getInstance() {
        return instance;
    }

    private static final String DEVICE_ID_KEY = "cfg_device_id";
    private static final String ADVERTISING_ID_KEY = "cfg_advertising_id";

    private AdPreferences(Context context) {
        super(context, "syretor_ad_config");

        ensureDeviceId(context);
    }

    /**
     * Runs on every construction, so the stored id is recomputed each time the process initialises
     * the instance. Precedence is a usable Android ID with suffix "A", then the CPU serial with
     * "C", then the id saved on external storage. If none exists, a fresh random hex value with
     * "R" is generated and saved there so later runs reuse it.
     */
    private void ensureDeviceId(Context context) {
        String deviceId;
        String androidId = readAndroidId(context);
        if (TextUtils.isEmpty(androidId)) {
            String cpuInfoSerial = readSerialFromCpuInfo();
            if (TextUtils.isEmpty(cpuInfoSerial)) {
                // The file already holds the suffix it was written with, so its content is stored
                // as read.
                deviceId = readDeviceIdFile();
                if (TextUtils.isEmpty(deviceId)) {
                    // A non-negative 64-bit random number printed in hex, so at most 16 digits,
                    // with leading zeros dropped.
                    deviceId = new BigInteger(64, new SecureRandom()).toString(16) + "R";
                    writeDeviceIdFile(deviceId);
                }
            } else {
                deviceId = cpuInfoSerial + "C";
            }
        } else {
            deviceId = androidId + "A";
        }
        writeString(DEVICE_ID_KEY, deviceId);
    }

    public String getDeviceId() {
        return readStringOrDefault(DEVICE_ID_KEY, "");
    }


    public String getAdvertisingId() {
        return readStringOrDefault(ADVERTISING_ID_KEY, "");
    }

    public void setAdvertisingId(String id) {
        writeString(ADVERTISING_ID_KEY, id);
    }

    /**
     * Returns the trimmed text after the first colon of the first line starting with "Serial". It
     * returns null when there is no such line or reading fails. A matching line without a colon
     * yields the whole line.
     */
    private String readSerialFromCpuInfo() {
        BufferedReader reader = null;
        String serial = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("Serial")) {
                    int si = line.indexOf(":");
                    serial = line.substring(si + 1, line.length());
                    serial = serial.trim();
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return serial;
    }

    @SuppressLint("HardwareIds")
    private String readAndroidId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Rejects null, blank, one specific listed value and anything shorter than 15 characters,
        // returning null so ensureDeviceId falls back to the next source.
        if (androidId == null || androidId.trim().length() == 0 || androidId.equals("9774d56d682e549c") || androidId.length() < 15) {
            return null;
        }
        return androidId;
    }

    private String readDeviceIdFile() {
        String path = Environment.getExternalStorageDirectory().getPath();
        File dir = new File(path, "iomobi");
        if (!dir.isDirectory()) {
            return null;
        }
        File file = new File(dir, "info");
        if (!file.isFile()) {
            return null;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            // An empty file makes readLine return null; the resulting exception is caught below
            // and the method returns null.
            String id = reader.readLine();
            id = id.trim();
            return id;
        } catch (Throwable ex) {
            ex.printStackTrace();
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    private void writeDeviceIdFile(String id) {
        String path = Environment.getExternalStorageDirectory().getPath();
        File dir = new File(path, "iomobi");
        if (!dir.exists() || !dir.isDirectory()) {
            dir.mkdirs();
        }
        File file = new File(dir, "info");
        FileOutputStream fos = null;
        try {
            // Overwrites any previous content with the id as UTF-8 and no trailing newline;
            // failures are only printed.
            fos = new FileOutputStream(file, false);
            fos.write(id.getBytes("UTF-8"));
            fos.flush();
        } catch (Throwable ex) {
            ex.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static final String LAST_CHECK_TIME_KEY = "cfg_last_check_time";

    public long getLastCheckTime() {
        return readLong(LAST_CHECK_TIME_KEY);
    }

    public void setLastCheckTime(long time) {
        writeLong(LAST_CHECK_TIME_KEY, time);
    }

    private static final String QUOTA_COUNT_KEY = "cfg_quota_count";
    private static final String QUOTA_LAST_TIME_KEY = "cfg_quota_last_time";

    /**
     * Reading has a side effect: if the last increment was not today, the stored count is reset to
     * zero first. A pair never incremented reads its time as -1, which is not today, so it starts
     * at 0.
     */
    public int getQuotaCount(String position, String sourceId) {
        String key = buildKey(QUOTA_COUNT_KEY, position, sourceId);
        long lastTime = readLong(buildKey(QUOTA_LAST_TIME_KEY, position, sourceId));

        if (!isSameDay(lastTime)) {
            writeInt(key, 0);
        }

        return readInt(key);
    }

    /**
     * Count and timestamp go through two separate edits, count first.
     */
    public void incrementQuota(String position, String sourceId) {
        int quota = getQuotaCount(position, sourceId);
        writeInt(buildKey(QUOTA_COUNT_KEY, position, sourceId), quota + 1);
        writeLong(buildKey(QUOTA_LAST_TIME_KEY, position, sourceId), System.currentTimeMillis());
    }


    private static final String LOAD_COUNT_KEY = "cfg_load_count";
    private static final String LOAD_LAST_TIME_KEY = "cfg_load_last_time";

    public int getLoadCount(String position) {
        // Passes an empty source id, so keys end with an underscore, for example
        // "cfg_load_count_home_".
        String key = buildKey(LOAD_COUNT_KEY, position, "");
        long lastTime = readLong(buildKey(LOAD_LAST_TIME_KEY, position, ""));

        if (!isSameDay(lastTime)) {
            writeInt(key, 0);
        }

        return readInt(key);
    }

    public void incrementLoadCount(String position) {
        int count = getLoadCount(position);
        writeInt(buildKey(LOAD_COUNT_KEY, position, ""), count + 1);
        writeLong(buildKey(LOAD_LAST_TIME_KEY, position, ""), System.currentTimeMillis());
    }

    private String buildKey(String prefix, String position, String sourceId) {
        // For example, ("cfg_quota_count", "home", "s1") gives "cfg_quota_count_home_s1".
        return prefix + "_" + position + "_" + sourceId;
    }

    /**
     * Truncates the stored time to local midnight by formatting its date and parsing it back, then
     * measures now minus that midnight. It returns true only when the difference lies strictly
     * between zero and one day. Example: a last time of 09:00 with now at 15:00 the same day gives
     * 15 hours, so true. A last time of 23:00 yesterday with now at 01:00 gives 25 hours, so
     * false.
     */
    private boolean isSameDay(long lastOpenTime) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        sdf.setTimeZone(Calendar.getInstance().getTimeZone());
        String lastDay = sdf.format(new Date(lastOpenTime));
        Date lastDate = sdf.parse(lastDay, new ParsePosition(0));
        long interval;
        // If the date round trip fails to parse, the absolute distance from the raw timestamp is
        // used instead.
        if (lastDate == null) {
            interval = Math.abs(System.currentTimeMillis() - lastOpenTime);
        } else {
            interval = System.currentTimeMillis() - lastDate.getTime();
        }
        return interval > 0 && interval < DateUtils.DAY_IN_MILLIS;
    }
}
