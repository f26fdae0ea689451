/*
 * Static helpers shared across the SDK: one Nson instance, lenient int parsing, typed values in a
 * single private SharedPreferences file, opening external links, and the UserAgent that describes
 * device and app. Saves use apply, which updates memory at once and writes to disk in the
 * background.
 */
package com.fendabex.adiscope.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.fendabex.adiscope.core.Adiscope;
import com.fendabex.adiscope.core.device.InstallSourceUtil;
import com.google.gson.annotations.SerializedName;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class Utils {
    /**
     * A single Gson-backed Nson that every caller reuses through getNson.
     */
    private static final Nson NSON = new Nson();
    /**
     * Every load and save helper uses this one preferences file.
     */
    private static final String PREFS = "adiscope";

    private Utils() {
    }

    public static String getSdkVersion() {
        return Adiscope.getSDKVersion();
    }

    public static Nson getNson() {
        return NSON;
    }

    public static int convertStringToInt(String value) {
        try {
            // Input is trimmed first, so " 42 " gives 42. Null, empty or non-numeric text such as
            // "4a", and values outside the int range, all give 0.
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static String loadString(Context context, String key) {
        // Null when the key was never saved.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, null);
    }

    public static void saveStringAsync(Context context, String key, String value) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static Set<String> loadStringSet(Context context, String key) {
        // The set from getStringSet must not be modified, so a copy is returned that the caller
        // may change freely.
        return new HashSet<>(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getStringSet(key, new HashSet<>()));
    }

    public static void saveStringSetAsync(Context context, String key, Set<String> value) {
        // Stores a copy, so later changes to the caller's set don't alter what is saved.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putStringSet(key, new HashSet<>(value)).apply();
    }

    public static long loadLong(Context context, String key) {
        // Gives 0 when the key was never saved, which looks the same as a stored 0.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(key, 0L);
    }

    public static void saveLongAsync(Context context, String key, long value) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putLong(key, value).apply();
    }

    /**
     * Opens a link outside the app (browser or store); a link nothing can open is skipped.
     */
    public static void openUrl(Context context, String url) {
        if (url == null || url.isEmpty()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a non-Activity context needs a new task; otherwise
        // startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            com.fendabex.adiscope.core.device.Logger.w("no app opens " + url);
        }
    }

    /**
     * The device and app the requests come from, sent (as JSON) in the user-agent header.
     */
    public static UserAgent getUserAgent(Activity activity) {
        return new UserAgent(activity);
    }

    public static final class UserAgent {
        public final String os = "android";
        public final String osVersion = Build.VERSION.RELEASE;
        public final String model = Build.MODEL;
        public final String locale = Locale.getDefault().toString();
        public final String sdkVersion = getSdkVersion();
        /**
         * Gson writes this field under the JSON name package, which is a reserved word in Java.
         */
        @SerializedName("package")
        public String packageName;
        public String appVersion;
        /** The store that installed the app, null when installed from elsewhere. */
        public final String installerName;

        UserAgent(Activity activity) {
            try {
                // If this lookup throws, packageName and appVersion stay null, and Gson leaves
                // null fields out by default.
                PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                packageName = info.packageName;
                appVersion = info.versionName;
            } catch (Exception ignored) {
                // the app fields are left out
            }
            installerName = InstallSourceUtil.getInstallSource(activity).initiatingPackage;
        }
    }
}
