package com.fendabex.adiscope.core.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * Developer settings, kept in the app's "adiscope_dev" preferences: "serverMode" switches to the
 * dev server; "media", "secretKey" and "packageName" replace the values the session is started
 * with. initDevMode reads them once per initialize.
 */
public final class DevUtils {
    private static boolean devServerMode;
    private static String media;
    private static String secretKey;
    private static String packageName;

    private DevUtils() {
    }

    public static synchronized void initDevMode(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("adiscope_dev", Context.MODE_PRIVATE);
        devServerMode = prefs.getBoolean("serverMode", false);
        media = prefs.getString("media", null);
        secretKey = prefs.getString("secretKey", null);
        packageName = prefs.getString("packageName", null);
    }

    public static synchronized boolean checkDevServerModeSetting() {
        return devServerMode;
    }

    /**
     * True when the dev settings give both a media id and its secret.
     */
    public static synchronized boolean checkDevServerInitSetting(Context context) {
        return !TextUtils.isEmpty(media) && !TextUtils.isEmpty(secretKey);
    }

    public static synchronized String getMedia() {
        return media;
    }

    public static synchronized String getSecretKey() {
        return secretKey;
    }

    public static synchronized String getPackageName() {
        return packageName;
    }
}
