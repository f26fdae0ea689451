package com.brareno.core.internal.util;

import com.brareno.base.PPBase;

import java.io.File;

/**
 * The older core's folder for temporary files, under the app's cache folder; emptied at start.
 */
public final class Cache {
    private Cache() {
    }

    public static File getTmpDir() {
        File dir = new File(PPBase.Factory.getInstance().getAppContext().getCacheDir(), "pp_tmp");
        dir.mkdirs();
        return dir;
    }

    public static void cleanup() {
        File[] files = getTmpDir().listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
