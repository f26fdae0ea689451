package com.brareno.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

/**
 * The app's registration with the cloud messaging service (the C2DM/GCM protocol): the device and
 * manifest checks, the stored registration id and the registration request to the service.
 */
public final class GCMRegistrar {
    /** The package of the service that registers devices and delivers the messages. */
    private static final String GSF_PACKAGE = "com.google.android.gsf";
    private static final String INTENT_TO_GCM_REGISTRATION = "com.google.android.c2dm.intent.REGISTER";
    private static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    /** Throws UnsupportedOperationException when the device has no messaging service. */
    public static void checkDevice(Context context) {
        try {
            context.getPackageManager().getPackageInfo(GSF_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new UnsupportedOperationException("Device does not have package " + GSF_PACKAGE);
        }
    }

    /** Throws IllegalStateException when no receiver of this app takes the registration replies. */
    public static void checkManifest(Context context) {
        Intent intent = new Intent(INTENT_FROM_GCM_REGISTRATION_CALLBACK).setPackage(context.getPackageName());
        if (context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty()) {
            throw new IllegalStateException("No receiver for action " + INTENT_FROM_GCM_REGISTRATION_CALLBACK);
        }
    }

    /** The stored registration id, "" when the app is not registered. */
    public static String getRegistrationId(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(PROPERTY_REG_ID, "");
    }

    /** Asks the service for a registration id; the reply comes as a REGISTRATION broadcast. */
    public static void register(Context context, String senderIds) {
        resetBackoff(context);
        internalRegister(context, senderIds);
    }

    //region The receiver's side: registration state, backoff and requests to the service

    private static final String INTENT_TO_GCM_UNREGISTRATION = "com.google.android.c2dm.intent.UNREGISTER";
    private static final String PROPERTY_BACKOFF = "backoff";
    /** The first wait before a registration retry; GCMBroadcastReceiver doubles it per retry. */
    private static final int DEFAULT_BACKOFF_MS = 3000;

    public static boolean isRegistered(Context context) {
        return !getRegistrationId(context).isEmpty();
    }

    public static void setRegistrationId(Context context, String regId) {
        preferences(context).edit().putString(PROPERTY_REG_ID, regId).apply();
    }

    public static void internalRegister(Context context, String senderIds) {
        context.startService(serviceRequest(context, INTENT_TO_GCM_REGISTRATION).putExtra("sender", senderIds));
    }

    /** Asks the service to drop this app's registration; the reply comes with "unregistered". */
    public static void internalUnregister(Context context) {
        context.startService(serviceRequest(context, INTENT_TO_GCM_UNREGISTRATION));
    }

    public static int getBackoff(Context context) {
        return preferences(context).getInt(PROPERTY_BACKOFF, DEFAULT_BACKOFF_MS);
    }

    public static void setBackoff(Context context, int backoff) {
        preferences(context).edit().putInt(PROPERTY_BACKOFF, backoff).apply();
    }

    public static void resetBackoff(Context context) {
        setBackoff(context, DEFAULT_BACKOFF_MS);
    }

    /** The service knows the app by the package of the "app" PendingIntent. */
    private static Intent serviceRequest(Context context, String action) {
        return new Intent(action).setPackage(GSF_PACKAGE)
                .putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
    //endregion
}
