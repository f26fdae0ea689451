/*
 * The pending flags live in one preferences file. get reads them, and before returning a flag it
 * detects a first run or a version change. set puts writes into one shared editor, and only
 * saveFlags commits that editor. Because get reads only committed values, a setter's change is not
 * seen by the matching getter until saveFlags runs. Flag reads, writes and saves are synchronized
 * on the class, so the version check and the shared editor are never used by two threads at once.
 * The log methods build a one-key Bundle and pass it to EventTracker.
 */
package com.fendabex.adiscope.core.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.fendabex.adiscope.core.event.EventTracker;

/**
 * Device-state changes not yet reported (install, update, first launch, consent, locale, ad id,
 * user, network), kept in the "adiscope_analytics" preferences. A first run marks install and
 * first launch pending, a new app version marks update pending; setters change the flags in
 * memory and saveFlags writes them.
 * The offerwall screens' page, tab and carousel logs are sent as events (core.tracking.AnalyticsHelper
 * is this class under its other name).
 */
public final class AnalyticsHelper {
    private static final String PREFS = "adiscope_analytics";
    private static AnalyticsHelper instance;
    /**
     * Collects every set call since the last saveFlags and is null when nothing is waiting. set
     * creates it from whichever context it is given first.
     */
    private static SharedPreferences.Editor pending;

    private AnalyticsHelper() {
    }

    public static synchronized AnalyticsHelper getInstance() {
        if (instance == null) {
            instance = new AnalyticsHelper();
        }
        return instance;
    }

    /**
     * Every flag read first compares the stored appVersion with the current one. So the install
     * and update marks appear on whichever getter runs first, with no separate call needed.
     */
    private static synchronized boolean get(Context ctx, String flag) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String version = appVersion(ctx);
        if (!prefs.contains("appVersion")) {
            // apply updates the in-memory preferences at once, so on a first run the getBoolean
            // below already sees install and firstLaunch as true.
            prefs.edit().putString("appVersion", version).putBoolean("install", true).putBoolean("firstLaunch", true).apply();
        } else if (!version.equals(prefs.getString("appVersion", ""))) {
            // For a version change, e.g. stored "1.0" and current "1.1", appVersion becomes "1.1"
            // and update becomes true. install and firstLaunch keep their values.
            prefs.edit().putString("appVersion", version).putBoolean("update", true).apply();
        }
        return prefs.getBoolean(flag, false);
    }

    private static synchronized void set(Context ctx, String flag, boolean value) {
        if (pending == null) {
            pending = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        }
        pending.putBoolean(flag, value);
    }

    /**
     * Writes every flag set since the last save in one apply, then drops the editor so the next
     * set starts a new one. Does nothing when nothing was set.
     */
    public static synchronized void saveFlags(Context ctx) {
        if (pending != null) {
            pending.apply();
            pending = null;
        }
    }

    private static String appVersion(Context ctx) {
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // A null versionName becomes the text "null", and a failed lookup gives "". Either one
            // is stored and compared like any other version.
            return String.valueOf(info.versionName);
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean isInstallPending(Context ctx) { return get(ctx, "install"); }
    public static void setInstallPending(Context ctx, boolean v) { set(ctx, "install", v); }
    public static boolean isUpdatePending(Context ctx) { return get(ctx, "update"); }
    public static void setUpdatePending(Context ctx, boolean v) { set(ctx, "update", v); }
    public static boolean isFirstLaunchPending(Context ctx) { return get(ctx, "firstLaunch"); }
    public static void setFirstLaunchPending(Context ctx, boolean v) { set(ctx, "firstLaunch", v); }
    public static boolean isConsentChangePending(Context ctx) { return get(ctx, "consentChange"); }
    public static void setConsentChangePending(Context ctx, boolean v) { set(ctx, "consentChange", v); }
    public static boolean isLocaleChangePending(Context ctx) { return get(ctx, "localeChange"); }
    public static void setLocaleChangePending(Context ctx, boolean v) { set(ctx, "localeChange", v); }
    public static boolean isAdIdChangePending(Context ctx) { return get(ctx, "adIdChange"); }
    public static void setAdIdChangePending(Context ctx, boolean v) { set(ctx, "adIdChange", v); }
    public static boolean isUserChangePending(Context ctx) { return get(ctx, "userChange"); }
    public static void setUserChangePending(Context ctx, boolean v) { set(ctx, "userChange", v); }
    public static boolean isNetworkChangePending(Context ctx) { return get(ctx, "networkChange"); }
    public static void setNetworkChangePending(Context ctx, boolean v) { set(ctx, "networkChange", v); }

    public static void logTabPage(Context ctx, String page) { send("offerwall2TabPage", "page", page, -1); }
    public static void logTabEvent(Context ctx, String page) { send("offerwall2TabEvent", "page", page, -1); }
    public static void logTabExit(Context ctx, String tab, long duration) { send("offerwall2TabExit", "tab", tab, duration); }
    public static void logTabOrder(Context ctx, String order) { send("offerwall2TabOrder", "order", order, -1); }
    public static void trackCarouselManualScroll(Context ctx) { send("offerwall2Carousel", "scroll", "manual", -1); }
    public static void trackCarouselAutoScroll(Context ctx) { send("offerwall2Carousel", "scroll", "auto", -1); }
    public static void trackCarouselLoop(Context ctx) { send("offerwall2Carousel", "scroll", "loop", -1); }

    /**
     * A duration below zero means there is none. The tab-exit log passes its real duration, 0
     * included, while the others pass -1 and send only their single key.
     */
    private static void send(String event, String key, String value, long duration) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        if (duration >= 0) {
            bundle.putLong("duration", duration);
        }
        EventTracker.getInstance().logEvent(event, bundle);
    }
}
