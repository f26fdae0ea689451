/*
 * Stand-in for Firebase's FirebaseApp (com.google.firebase:firebase-common, not served here): the
 * default app, made from the app's google_app_id and gcm_defaultSenderId string resources.
 */
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only a default app, with no options and no named apps, so getApps returns a list of at
 * most one, where Firebase also lists apps initialized under other names.
 */
public class FirebaseApp {
    private static FirebaseApp defaultApp;

    private final Context context;
    private final String senderId;

    private FirebaseApp(Context context, String senderId) {
        this.context = context;
        this.senderId = senderId;
    }

    public static synchronized List<FirebaseApp> getApps(Context context) {
        List<FirebaseApp> apps = new ArrayList<>();
        if (defaultApp != null) {
            apps.add(defaultApp);
        }
        return apps;
    }

    /** Null when the app has no google_app_id resource, as the real one. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (defaultApp == null) {
            Context app = context.getApplicationContext();
            int appId = app.getResources().getIdentifier("google_app_id", "string", app.getPackageName());
            int sender = app.getResources().getIdentifier("gcm_defaultSenderId", "string", app.getPackageName());
            if (appId == 0) {
                return null;
            }
            defaultApp = new FirebaseApp(app, sender == 0 ? "" : app.getString(sender));
        }
        return defaultApp;
    }

    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        }
        return defaultApp;
    }

    public Context getApplicationContext() {
        return context;
    }

    public String getSenderId() {
        return senderId;
    }
}
