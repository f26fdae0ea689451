package com.fendabex.adiscope.util;

import android.util.Log;

/**
 * Log lines meant for the app developer, always written.
 */
public final class OpenLogger {
    private OpenLogger() {
    }

    public static void loge(String message) {
        Log.e("Adiscope", String.valueOf(message));
    }
}
