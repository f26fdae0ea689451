package com.brareno.base;

import android.content.Context;

import com.brareno.base.manager.PPDataCacheManager;

/**
 * Keeps the application context for the SDK. initialize runs on every SDK start and every
 * broadcast, so it only stores the context and opens the data cache.
 */
public class PPBase {
    private static final String SDK_VERSION = "3.0.0";

    private Context appContext;

    private PPBase() {}

    public static class Factory {
        private static final PPBase instance = new PPBase();

        public static PPBase getInstance() {
            return instance;
        }
    }

    public void initialize(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        PPDataCacheManager.initialize(appContext);
    }

    public Context getAppContext() {
        return appContext;
    }

    public String getSdkVersion() {
        return SDK_VERSION;
    }
}
