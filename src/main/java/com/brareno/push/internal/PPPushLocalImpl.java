/*
 * Schedules local pushes with AlarmManager and keeps a JSON map in the data cache from push id (as
 * a string) to message and show time. registerPush sets the alarm and then records the push.
 * cancelPush cancels the alarm and drops the record. reRegisterPush walks the map and sets every
 * alarm again. Each alarm's PendingIntent uses the push id as its request code, so setting or
 * cancelling under one id acts on the same alarm.
 */
package com.brareno.push.internal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.brareno.PPReceiver;
import com.brareno.base.logger.PPLogger;
import com.brareno.base.logger.PPLoggerFactory;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.base.manager.PPGsonManager;
import com.brareno.push.PPPushLocal;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

/**
 * Each local push is an alarm that sends "com.brareno.push.local" (message, push_id) to
 * PPReceiver. The pending pushes are also saved, so reRegisterPush can set their alarms again
 * after a reboot; PPReceiver removes a push once it is shown.
 */
public class PPPushLocalImpl implements PPPushLocal {
    private static final PPLogger logger = PPLoggerFactory.getLogger(PPPushLocalImpl.class);

    public static final String ACTION_PUSH_LOCAL = "com.brareno.push.local";
    /**
     * Cache key of the saved push map, stored as JSON.
     */
    private static final String KEY_LOCAL_PUSH = "pp_local_push";

    /** A saved push: its message and the time (ms since the epoch) it is shown. */
    static class LocalPush {
        String message;
        long aliveTime;

        LocalPush(String message, long aliveTime) {
            this.message = message;
            this.aliveTime = aliveTime;
        }
    }

    @Override
    public void setPushAllow(boolean allow) {
        PPDataCacheManager.putBoolean(KEY_LOCAL_PUSH_ALLOW, allow);
    }

    @Override
    public boolean isPushAllow() {
        // Read under the interface's key; false only after setPushAllow(false).
        return PPDataCacheManager.getBoolean(KEY_LOCAL_PUSH_ALLOW, true);
    }

    @Override
    public void registerPush(Context context, int pushId, long intervalTime, String message) {
        logger.i("registerPush, pushId : %d, intervalTime : %d", pushId, intervalTime);
        // Absolute wall-clock time: 60000 ms registered at time t gives t + 60000. That value is
        // both the RTC_WAKEUP trigger and what is saved for reRegisterPush.
        long aliveTime = System.currentTimeMillis() + intervalTime;
        setAlarm(context, pushId, aliveTime, message);

        Map<String, LocalPush> pushes = getPushes();
        // A push with the same id replaces the earlier entry here, and FLAG_UPDATE_CURRENT
        // replaces its alarm the same way.
        pushes.put(String.valueOf(pushId), new LocalPush(message, aliveTime));
        savePushes(pushes);
    }

    @Override
    public void cancelPush(Context context, int pushId) {
        logger.i("cancelPush, pushId : %d", pushId);
        // PendingIntent matching ignores extras, so an intent with a null message still finds the
        // alarm. FLAG_NO_CREATE returns null instead of making a new one when no alarm exists.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, pushId, makeIntent(context, pushId, null),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pendingIntent != null) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
            pendingIntent.cancel();
        }
        // The saved entry is dropped even when no alarm was found.
        removePushMsg(pushId);
    }

    /**
     * Sets the alarms of the saved pushes again; one whose time passed while the device was off
     * is shown at once.
     */
    public void reRegisterPush(Context context) {
        // Keys are only written by String.valueOf(int) in registerPush, which is what parseInt
        // reads back.
        for (Map.Entry<String, LocalPush> push : getPushes().entrySet()) {
            // A time already past becomes now, so that alarm fires at once: aliveTime 1000 with
            // now 1500 sets 1500.
            setAlarm(context, Integer.parseInt(push.getKey()), Math.max(push.getValue().aliveTime, System.currentTimeMillis()),
                    push.getValue().message);
        }
    }

    public void removePushMsg(int pushId) {
        Map<String, LocalPush> pushes = getPushes();
        // The map is rewritten only when the id was present.
        if (pushes.remove(String.valueOf(pushId)) != null) {
            savePushes(pushes);
        }
    }

    private static Intent makeIntent(Context context, int pushId, String message) {
        return new Intent(context, PPReceiver.class).setAction(ACTION_PUSH_LOCAL)
                .putExtra("push_id", pushId).putExtra("message", message);
    }

    private static void setAlarm(Context context, int pushId, long aliveTime, String message) {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, pushId, makeIntent(context, pushId, message),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, aliveTime, pendingIntent);
    }

    private static Map<String, LocalPush> getPushes() {
        // With nothing stored, "{}" gives an empty map; a null result becomes a new map, so
        // callers can always put into it.
        Map<String, LocalPush> pushes = PPGsonManager.getInstance().fromJson(PPDataCacheManager.getString(KEY_LOCAL_PUSH, "{}"),
                new TypeToken<HashMap<String, LocalPush>>() { }.getType());
        return pushes == null ? new HashMap<>() : pushes;
    }

    private static void savePushes(Map<String, LocalPush> pushes) {
        PPDataCacheManager.putString(KEY_LOCAL_PUSH, PPGsonManager.getInstance().toJson(pushes));
    }
}
