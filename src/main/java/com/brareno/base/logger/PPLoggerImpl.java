/*
 * Formats and filters log lines: each of d, i, w and e passes its android.util.Log priority to
 * log, which drops lines below the shared static level, formats the message and prints it under
 * one tag with the class name in front.
 */
package com.brareno.base.logger;

import android.util.Log;

import java.util.IllegalFormatException;

/**
 * Writes to android.util.Log under the class's simple name. One level, an android.util.Log
 * priority, applies to every logger; it serves the older util.PPLogger name too.
 */
public class PPLoggerImpl implements PPLogger, com.brareno.base.util.PPLogger {
    private static final String TAG = "brareno";
    /**
     * Shared by every instance; with the default INFO, d calls are dropped until the level is
     * lowered.
     */
    private static int logLevel = Log.INFO;

    private final String name;

    PPLoggerImpl(Class<?> cls) {
        name = cls.getSimpleName();
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static int getLogLevel() {
        return logLevel;
    }

    public static boolean isLoggableLevel(int level) {
        // Priorities rise with severity, so with level WARN an i (INFO) call is dropped and an e
        // (ERROR) call passes.
        return level >= logLevel;
    }

    @Override
    public void d(String format, Object... args) {
        log(Log.DEBUG, format, args);
    }

    @Override
    public void i(String format, Object... args) {
        log(Log.INFO, format, args);
    }

    @Override
    public void w(String format, Object... args) {
        log(Log.WARN, format, args);
    }

    @Override
    public void e(String format, Object... args) {
        log(Log.ERROR, format, args);
    }

    private void log(int priority, String format, Object... args) {
        if (!isLoggableLevel(priority)) {
            return;
        }
        // valueOf turns a null format into the text "null" instead of failing.
        String message = String.valueOf(format);
        if (args != null && args.length > 0) {
            try {
                message = String.format(message, args);
            } catch (IllegalFormatException e) {
                message = message + " " + java.util.Arrays.toString(args);
            }
        }
        Log.println(priority, TAG, name + " " + message);
    }
}
