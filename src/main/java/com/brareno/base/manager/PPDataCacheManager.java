/*
 * Static wrapper over one private SharedPreferences file. initialize must run before any get or
 * put, since every accessor reads the prefs field and it stays null until then. Writes use apply,
 * so they reach memory at once and disk in the background.
 */
package com.brareno.base.manager;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key-value cache of the SDK in the app's SharedPreferences. Writing a null string removes the key.
 */
public class PPDataCacheManager {
    private static final String PREF_NAME = "pp_data_cache";
    private static SharedPreferences prefs;

    private PPDataCacheManager() {}

    public static void initialize(Context context) {
        // Only the first call opens the file; later calls keep it, even with another context. The
        // application context is used, so no activity is held.
        if (prefs == null) {
            prefs = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        }
    }

    public static int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public static long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public static void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public static String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public static void putString(String key, String value) {
        if (value == null) {
            remove(key);
        } else {
            prefs.edit().putString(key, value).apply();
        }
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public static void remove(String key) {
        prefs.edit().remove(key).apply();
    }
}
