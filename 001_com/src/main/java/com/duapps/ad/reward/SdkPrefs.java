package com.duapps.ad.reward;

import android.content.SharedPreferences;
import android.util.Log;

/**
 * store data in SharedPreferences
 *
 */
public class SdkPrefs {
    
    private static final String TAG = SdkPrefs.class.getSimpleName();
    
    private static SharedPreferences prefs;
    
    /**
     * @return a {@link SharedPreferences} instance
     */
    private static SharedPreferences getPrefs() {
        // Every read and write goes through here, so any access before VideoSdk.init has set the
        // prefs throws IllegalStateException.
        if (prefs == null) {
            Log.e("ERROR", "DuVideoAdSDK  is not initialized!");
            Log.e("ERROR", "DuVideoAdSDK  is not initialized!");
            throw new IllegalStateException("DuVideoAd is not initialized!");
        }
        return prefs;
    }
    
    /**
     * set the prefs used to store sdk data
     * 
     * @param p a {@link SharedPreferences} instance
     */
    static void setPrefs(final SharedPreferences p) {
        prefs = p;
    }
    
    public static int getInt(final String key, final int defaultVal) {
        return getPrefs().getInt(key, defaultVal);
    }
    
    public static void putBoolean(final String key, final boolean val) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean(key, val);
        
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // write failure is not reported to the caller.
        editor.apply();
    }
    
    public static boolean getBoolean(final String key) {
        // A missing key reads as true, not false.
        return getPrefs().getBoolean(key, true);
    }
    
    /**
     * store long value
     * 
     * @param key key
     * @param value long value
     */
    public static void putLong(final String key, final long value) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong(key, value);
        
        editor.apply();
    }
    
    /**
     * get long value
     * 
     * @param key
     * @return 0L if no default value
     */
    public static long getLong(final String key) {
        return getPrefs().getLong(key, 0L);
    }
    
    /**
     * store String value
     * 
     * @param key key
     * @param val string value
     */
    public static void putString(final String key, final String val) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(key, val);
        
        editor.apply();
    }
    
    public static String getString(final String key, final String defaultVal) {
        return getPrefs().getString(key, defaultVal);
    }

    public static int getLogLevel() {
        // Unset means level 3. The bridge reports behavior only at level 3 or above, and other
        // events at 1 or above.
        return SdkPrefs.getInt("key_vsdk_log_pt", 3);
    }

}
