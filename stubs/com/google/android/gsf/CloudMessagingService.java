/*
 * Stand-in for Google's cloud messaging service (C2DM/GCM in the Google Services Framework package
 * com.google.android.gsf; the service is shut down). It answers the
 * REGISTER and UNREGISTER requests an app sends with startService with a REGISTRATION broadcast to
 * that app (a new registration id, "unregistered", or "error" SERVICE_NOT_AVAILABLE while the
 * service is not `available`), and send() delivers a message to the app holding a registration id
 * as the RECEIVE broadcast. In memory. On a device the framework runs this service; under
 * Robolectric, which only records started services, the tests hand it the request.
 */
package com.google.android.gsf;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CloudMessagingService extends Service {
    public static final String ACTION_REGISTER = "com.google.android.c2dm.intent.REGISTER";
    public static final String ACTION_UNREGISTER = "com.google.android.c2dm.intent.UNREGISTER";
    public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    /** False while the service cannot be reached: requests are answered SERVICE_NOT_AVAILABLE. */
    public static volatile boolean available = true;

    /** The app package of each registration id issued. */
    public static final Map<String, String> registrations = new ConcurrentHashMap<>();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PendingIntent app = intent.getParcelableExtra("app");
        String packageName = app.getCreatorPackage();
        Intent reply = new Intent(ACTION_REGISTRATION).setPackage(packageName);
        if (!available) {
            reply.putExtra("error", "SERVICE_NOT_AVAILABLE");
        } else if (ACTION_REGISTER.equals(intent.getAction())) {
            String sender = intent.getStringExtra("sender");
            if (sender == null || sender.isEmpty()) {
                reply.putExtra("error", "MISSING_SENDER");
            } else {
                String id = sender + ":" + UUID.randomUUID().toString().replace("-", "");
                registrations.put(id, packageName);
                reply.putExtra("registration_id", id);
            }
        } else if (ACTION_UNREGISTER.equals(intent.getAction())) {
            registrations.values().removeIf(packageName::equals);
            reply.putExtra("unregistered", packageName);
        }
        sendBroadcast(reply);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /** Delivers message to the app registered under registrationId; false for an unknown id. */
    public static boolean send(Context context, String registrationId, String message) {
        String packageName = registrations.get(registrationId);
        if (packageName == null) {
            return false;
        }
        context.sendBroadcast(new Intent(ACTION_RECEIVE).setPackage(packageName).putExtra("message", message));
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
