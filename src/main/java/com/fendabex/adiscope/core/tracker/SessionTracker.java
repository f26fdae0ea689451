/*
 * Single shared tracker that keeps a per-media session count and start time, both stored in the
 * "adiscope_session" preferences.
 */
package com.fendabex.adiscope.core.tracker;

import android.content.Context;
import android.content.SharedPreferences;

import com.fendabex.adiscope.core.device.Logger;

/**
 * Counts the app sessions of a media and keeps the start time of the current one.
 */
public final class SessionTracker {
    private static final SessionTracker INSTANCE = new SessionTracker();

    private long sessionStart;
    private int sessionCount;

    private SessionTracker() {
    }

    public static SessionTracker getInstance() {
        return INSTANCE;
    }

    public synchronized void initialize(Context context, int mediaId) {
        SharedPreferences prefs = context.getSharedPreferences("adiscope_session", Context.MODE_PRIVATE);
        String key = "count_" + mediaId;
        // Each call starts a new session: a stored count of 3 becomes 4, and a media with no
        // stored count starts at 1.
        sessionCount = prefs.getInt(key, 0) + 1;
        sessionStart = System.currentTimeMillis();
        // apply writes the preferences in the background, while the fields already hold the new
        // values.
        prefs.edit().putInt(key, sessionCount).putLong("start_" + mediaId, sessionStart).apply();
        Logger.debug("session " + sessionCount + " of media " + mediaId);
    }
}
