package com.brareno.core.internal.util;

import android.util.Log;

import com.brareno.base.logger.PPLoggerImpl;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Log of the older core. A message is written when its priority reaches the SDK's log level
 * (PPLoggerManager), or always in forced debug mode.
 */
public final class PPLog {
    private static final String TAG = "pplus";
    private static final Pattern JSON_STRING_FIELD = Pattern.compile("\"([^\"]+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    private PPLog() {
    }

    /**
     * Forced debug mode is switched on for a device by setting the "pplus" log tag to VERBOSE
     * (adb shell setprop log.tag.pplus VERBOSE).
     */
    public static boolean checkForcedDebugMode() {
        return Log.isLoggable(TAG, Log.VERBOSE);
    }

    /** Logs a response body with the values of secure attributes masked as ***. */
    public static void printRemovedSecureLog(String body) {
        if (body == null) {
            d(TAG, null);
            return;
        }
        Matcher m = JSON_STRING_FIELD.matcher(body);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(Util.isSecureAttribute(m.group(1))
                    ? "\"" + m.group(1) + "\":\"***\"" : m.group()));
        }
        m.appendTail(sb);
        d(TAG, sb.toString());
    }

    public static void v(String tag, String msg) {
        log(Log.VERBOSE, tag, msg, null);
    }

    public static void d(String msg) {
        log(Log.DEBUG, TAG, msg, null);
    }

    public static void d(String tag, String msg) {
        log(Log.DEBUG, tag, msg, null);
    }

    public static void i(String msg) {
        log(Log.INFO, TAG, msg, null);
    }

    public static void i(String tag, String msg) {
        log(Log.INFO, tag, msg, null);
    }

    public static void w(String tag, String msg) {
        log(Log.WARN, tag, msg, null);
    }

    public static void w(String tag, Throwable e) {
        log(Log.WARN, tag, null, e);
    }

    public static void w(String tag, String msg, Throwable e) {
        log(Log.WARN, tag, msg, e);
    }

    public static void e(String tag, String msg) {
        log(Log.ERROR, tag, msg, null);
    }

    public static void e(String tag, Throwable e) {
        log(Log.ERROR, tag, null, e);
    }

    public static void e(String tag, String msg, Throwable e) {
        log(Log.ERROR, tag, msg, e);
    }

    private static void log(int priority, String tag, String msg, Throwable e) {
        if (!PPLoggerImpl.isLoggableLevel(priority) && !checkForcedDebugMode()) {
            return;
        }
        String text = msg == null ? "" : msg;
        if (e != null) {
            text = text + (text.isEmpty() ? "" : "\n") + Log.getStackTraceString(e);
        }
        Log.println(priority, tag, text);
    }
}
