package com.fendabex.adiscope.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.fendabex.adiscope.core.Adiscope;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class Utils {
    private static final Nson NSON = new Nson();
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
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static String loadString(Context context, String key) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, null);
    }

    public static void saveStringAsync(Context context, String key, String value) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    /**
     * The device and app the requests come from, sent (as JSON) in the user-agent header.
     */
    public static Object getUserAgent(Activity activity) {
        Map<String, String> agent = new LinkedHashMap<>();
        agent.put("os", "android");
        agent.put("osVersion", Build.VERSION.RELEASE);
        agent.put("model", Build.MODEL);
        agent.put("locale", Locale.getDefault().toString());
        agent.put("sdkVersion", getSdkVersion());
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            agent.put("package", info.packageName);
            agent.put("appVersion", info.versionName);
        } catch (Exception ignored) {
            // the app fields are left out
        }
        return agent;
    }
}
