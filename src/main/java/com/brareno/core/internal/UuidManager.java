package com.brareno.core.internal;

import android.content.Context;

/**
 * The device UUID file of the older core.
 */
public final class UuidManager {
    static final String UUID_FILE = "brareno.uuid";

    private UuidManager() {
    }

    /** Drops the stored UUID, so the next one is made afresh (e.g. for a new outside session). */
    public static void deleteUuidFile(Context ctx) {
        ctx.deleteFile(UUID_FILE);
    }
}
