/*
 * Routes the video SDK's key-value reads and writes through one static SharedPreferences that
 * setPrefs must install first; until then every getter and putter throws IllegalStateException.
 * Writes use apply, so they reach disk asynchronously, though later reads already see them.
 */
package com.duapps.ad.video2;

import android.content.SharedPreferences;
import android.util.Log;

/**
 * Static SharedPreferences wrapper for the video SDK
 */
public class PrefsStore {

    private static final String TAG = PrefsStore.class.getSimpleName();

    private static SharedPreferences prefs;

    /**
     * Shared guard for every accessor below; VideoAdSdk.init installs the store.
     */
    private static SharedPreferences getPrefs() {
        if (null == prefs) {
            Log.e("ERROR","DuVideoAdSDK  is not initialized!");
            Log.e("ERROR","DuVideoAdSDK  is not initialized!");
            throw new IllegalStateException("DuVideoAd is not initialized!");
        }
        return prefs;
    }

    static void setPrefs(SharedPreferences p) {
        PrefsStore.prefs = p;
    }

    public static int getInt(String key, int def) {
        SharedPreferences pref = getPrefs();
        return pref.getInt(key, def);
    }

    public static void putBoolean(String key, boolean value) {
        SharedPreferences pref = getPrefs();
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * A missing key reads as true, so a flag counts as on until stored as false.
     */
    public static boolean getBoolean(String key) {
        SharedPreferences pref = getPrefs();
        return pref.getBoolean(key, true);
    }

    public static void putLong(String key, long value) {
        SharedPreferences pref = getPrefs();
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    /**
     * A missing key reads as 0, so an unsaved sync timestamp looks long overdue.
     */
    public static long getLong(String key) {
        SharedPreferences pref = getPrefs();
        return pref.getLong(key, 0);
    }


    public static void putString(String key, String value) {
        SharedPreferences pref = getPrefs();
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static String getString(String key, String defaultValue) {
        SharedPreferences pref = getPrefs();
        return pref.getString(key, defaultValue);
    }

    /**
     * Defaults to 3, the lowest level at which VideoAdSdk still reports behavior events.
     */
    public static int getLogLevel() {
        return getInt("key_vsdk_log_pt",3);
    }
}
