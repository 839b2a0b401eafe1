/*
 * Wraps one private SharedPreferences file, named by the subclass, with typed read and write
 * helpers that fix the default values. Reads fall back to false, "", -1 for longs and 0 for ints.
 * Each write applies its own edit, so the value is visible in memory at once and reaches disk
 * asynchronously.
 */
package com.syretor.android.ad.config;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class SharedPrefsStore {

    private SharedPreferences prefs = null;

    public SharedPrefsStore(Context context, String prefsName) {
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    protected boolean readBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    protected boolean readBooleanOrDefault(String key, boolean defVal) {
        return prefs.getBoolean(key, defVal);
    }

    protected String readString(String key) {
        return prefs.getString(key, "");
    }

    protected String readStringOrDefault(String key, String defVal) {
        return prefs.getString(key, defVal);
    }

    /**
     * The -1 default marks a timestamp that was never written, which callers such as the throttle
     * and day checks rely on.
     */
    protected long readLong(String key) {
        return prefs.getLong(key, -1L);
    }

    protected int readInt(String key) {
        return prefs.getInt(key, 0);
    }

    protected int readIntOrDefault(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    protected void writeBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    protected void writeString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    protected void writeLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    protected void writeInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public void clear() {
        prefs.edit().clear().apply();
    }

    /**
     * Counts every stored key, including each per-position and per-source counter and timestamp
     * key.
     */
    public int count() {
        Map<String, ?> all = prefs.getAll();
        return all.size();
    }
}
