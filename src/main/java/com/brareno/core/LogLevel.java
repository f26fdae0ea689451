package com.brareno.core;

import android.util.Log;

/**
 * Log level of the older core; logLevel is the android.util.Log priority.
 */
public enum LogLevel {
    DEBUG(Log.DEBUG), WARN(Log.WARN), ERROR(Log.ERROR);

    public final int logLevel;

    LogLevel(int logLevel) {
        this.logLevel = logLevel;
    }
}
