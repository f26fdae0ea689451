package com.brareno.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * The app's registration with the cloud messaging service (the C2DM/GCM protocol).
 */
public final class GCMRegistrar {

    private GCMRegistrar() {
    }

    //region push: the receiver's side (registration state, backoff, requests to the service)

    private static final String PUSH_SERVICE_PACKAGE = "com.google.android.gsf";
    private static final String PUSH_PREFERENCES = "com.google.android.gcm";
    private static final String PUSH_PROPERTY_REG_ID = "regId";
    private static final String PUSH_PROPERTY_BACKOFF = "backoff";
    /** The first wait before a registration retry; GCMBroadcastReceiver doubles it per retry. */
    private static final int DEFAULT_BACKOFF_MS = 3000;

    public static boolean isRegistered(Context context) {
        return !pushPreferences(context).getString(PUSH_PROPERTY_REG_ID, "").isEmpty();
    }

    public static void setRegistrationId(Context context, String regId) {
        pushPreferences(context).edit().putString(PUSH_PROPERTY_REG_ID, regId).apply();
    }

    /** Asks the service for a registration id; the reply comes as a REGISTRATION broadcast. */
    public static void internalRegister(Context context, String senderIds) {
        context.startService(serviceRequest(context, "com.google.android.c2dm.intent.REGISTER").putExtra("sender", senderIds));
    }

    /** Asks the service to drop this app's registration; the reply comes with "unregistered". */
    public static void internalUnregister(Context context) {
        context.startService(serviceRequest(context, "com.google.android.c2dm.intent.UNREGISTER"));
    }

    public static int getBackoff(Context context) {
        return pushPreferences(context).getInt(PUSH_PROPERTY_BACKOFF, DEFAULT_BACKOFF_MS);
    }

    public static void setBackoff(Context context, int backoff) {
        pushPreferences(context).edit().putInt(PUSH_PROPERTY_BACKOFF, backoff).apply();
    }

    public static void resetBackoff(Context context) {
        setBackoff(context, DEFAULT_BACKOFF_MS);
    }

    /** The service knows the app by the package of the "app" PendingIntent. */
    private static Intent serviceRequest(Context context, String action) {
        return new Intent(action).setPackage(PUSH_SERVICE_PACKAGE)
                .putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
    }

    private static SharedPreferences pushPreferences(Context context) {
        return context.getSharedPreferences(PUSH_PREFERENCES, Context.MODE_PRIVATE);
    }
    //endregion
}
