/*
 * Writes Android log lines at four levels, under the shared tag or a tag the caller passes. The
 * one flag that init sets gates both debug overloads and nothing else. The one-letter methods
 * forward to the long-named ones, so a change to how a level writes belongs in the long-named
 * method.
 */
package com.fendabex.adiscope.core.device;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * The SDK's log under the tag "Adiscope". Debug lines are written only for a debuggable app (set
 * by init); info, warnings and errors always.
 */
public final class Logger {
    private static final String TAG = "Adiscope";
    /**
     * Starts true, so debug lines are written until init runs. It is volatile so that a thread
     * logging later sees the value init stored.
     */
    private static volatile boolean debug = true;

    private Logger() {
    }

    public static void init(Context context) {
        // A null context leaves the flag as it was.
        if (context != null) {
            debug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        }
    }

    public static void log(String tag, String message) {
        // String.valueOf turns a null message into the text "null", so the Log call never receives
        // null; every method here does the same.
        Log.i(tag, String.valueOf(message));
    }

    public static void debug(String message) {
        if (debug) {
            Log.d(TAG, String.valueOf(message));
        }
    }

    public static void debug(String tag, String message) {
        if (debug) {
            Log.d(tag, String.valueOf(message));
        }
    }

    public static void d(String message) {
        debug(message);
    }

    public static void info(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void i(String message) {
        info(message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void warn(String message) {
        Log.w(TAG, String.valueOf(message));
    }

    public static void w(String message) {
        warn(message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void error(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void error(String message, Throwable t) {
        Log.e(TAG, String.valueOf(message), t);
    }

    public static void e(String message) {
        error(message);
    }

    public static void e(String message, Throwable t) {
        error(message, t);
    }

    public static void e(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}
