/*
 * Turns a push message into a system notification and handles its click. notifyPush builds the
 * click info as JSON (type, message, and any reward found in a JSON message) and wraps it in a
 * broadcast to PPReceiver. It then shows the notification and tells the received listener. When
 * the click comes back through clickPush, the app's launcher activity is started with that info,
 * and a reward in it is stored in the cache. sendPendingReward posts the reward once a member is
 * logged in, and it stays stored until the server accepts it or clearPendingReward runs.
 */
package com.brareno.push.internal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.brareno.PPReceiver;
import com.brareno.app.PPApp;
import com.brareno.auth.PPAuth;
import com.brareno.auth.request.PPRequestAuth;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.exception.PPException;
import com.brareno.base.logger.PPLogger;
import com.brareno.base.logger.PPLoggerFactory;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.network.PPNetwork;
import com.brareno.network.api.model.JsonResult;
import com.brareno.network.model.HttpMethod;
import com.brareno.network.model.HttpScheme;
import com.brareno.push.PPPush;
import com.brareno.push.PPPushLocal;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

/**
 * A push message becomes a notification whose click comes back to PPReceiver as
 * "com.brareno.push.click" with the click info; the click opens the app.
 */
public class PPPushImpl implements PPPush {
    private static final PPLogger logger = PPLoggerFactory.getLogger(PPPushImpl.class);

    public static final String ACTION_PUSH_CLICK = "com.brareno.push.click";
    public static final String EXTRA_PUSH_CLICK_INFO = "push_click_info";
    /**
     * All pushes share this one channel; creating it again with the same id on each push does not
     * add a second channel.
     */
    private static final String CHANNEL_ID = "pp_push";
    /**
     * Cache key under which a clicked push's reward waits for a logged-in member.
     */
    private static final String KEY_PENDING_REWARD = "pp_pending_reward";

    private volatile PPCallback<String> onReceivedListener;
    private volatile PPCallback<Void> onClickedListener;

    public void setOnReceivedListener(PPCallback<String> listener) {
        onReceivedListener = listener;
    }

    public void setOnClickedListener(PPCallback<Void> listener) {
        onClickedListener = listener;
    }

    /**
     * @param type "local" for a local push; a local push is shown only while local pushes are
     *             allowed.
     */
    public void notifyPush(Context context, String message, String type) {
        logger.d("notifyPush, type : %s", type);
        // A null or empty message shows nothing. Only the type "local" is checked against the
        // consent, so any other type, including null, is always shown.
        if (TextUtils.isEmpty(message) || ("local".equals(type) && !PPPushLocal.Factory.getInstance().isPushAllow())) {
            return;
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // NotificationChannel and a channel-based Notification.Builder need Android 8.0 (API 26)
        // or later.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, PPApp.getAppName(), NotificationManager.IMPORTANCE_DEFAULT));

        JsonObject info = new JsonObject();
        info.addProperty("type", type);
        info.addProperty("message", message);
        // A plain-text message fails to parse, and a JSON value that is not an object fails
        // getAsJsonObject. Both throw RuntimeExceptions, so the notification is still shown, only
        // without a reward.
        try {
            // A JSON message may carry the push's reward, which the click hands on.
            JsonElement reward = JsonParser.parseString(message).getAsJsonObject().get("reward");
            if (reward != null) {
                info.add("reward", reward);
            }
        } catch (RuntimeException e) {
            logger.d("push message without reward");
        }
        Intent click = new Intent(context, PPReceiver.class).setAction(ACTION_PUSH_CLICK)
                .putExtra(EXTRA_PUSH_CLICK_INFO, info.toString());
        // The message's hash is both the PendingIntent request code and the notification id. The
        // same text sent again replaces the earlier notification, and FLAG_UPDATE_CURRENT
        // refreshes its click info.
        int id = message.hashCode();
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, click,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // An app with no icon in its ApplicationInfo reads 0, which cannot be a small icon, so the
        // system info icon is used instead.
        int icon = context.getApplicationInfo().icon;
        Notification notification = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_dialog_info)
                .setContentTitle(PPApp.getAppName())
                .setContentText(message)
                .setStyle(new Notification.BigTextStyle().bigText(message))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
        manager.notify(id, notification);

        // Read once from the volatile field, so a listener swapped on another thread cannot turn
        // null between the check and the call.
        PPCallback<String> listener = onReceivedListener;
        if (listener != null) {
            listener.onSuccess(message);
        }
    }

    /**
     * Opens the app (its launcher activity, with the click info as an extra) and tells the
     * clicked listener.
     */
    public void clickPush(Context context, String clickInfo) {
        logger.d("clickPush : %s", clickInfo);
        // This is null when the package has no launcher activity; then nothing opens, but the
        // reward and the listener still run.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            // NEW_TASK is needed to start an activity from a non-activity context such as a
            // receiver's. SINGLE_TOP reuses an instance already on top.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            launch.putExtra(EXTRA_PUSH_CLICK_INFO, clickInfo);
            context.startActivity(launch);
        }
        savePendingReward(clickInfo);

        PPCallback<Void> listener = onClickedListener;
        if (listener != null) {
            listener.onSuccess(null);
        }
    }

    /**
     * A clicked push that carries a "reward" waits here until a member is logged in to receive it.
     */
    private void savePendingReward(String clickInfo) {
        try {
            JsonObject info = JsonParser.parseString(clickInfo).getAsJsonObject();
            if (info.has("reward")) {
                // getAsString needs a primitive reward. An object or array throws, the catch below
                // logs it, and nothing is stored.
                PPDataCacheManager.putString(KEY_PENDING_REWARD, info.get("reward").getAsString());
                // Sends at once if a member is logged in; otherwise the value waits in the cache
                // for a later call, for example after login.
                sendPendingReward();
            }
        } catch (RuntimeException e) {
            logger.d("click info without reward : %s", clickInfo);
        }
    }

    /**
     * Sends the reward of a clicked push for the logged-in member; it is kept until the server took
     * it. Callable from any thread.
     */
    public void sendPendingReward() {
        String reward = PPDataCacheManager.getString(KEY_PENDING_REWARD, null);
        // Nothing is stored, or no member is logged in, so the reward stays where it is.
        if (reward == null || !PPAuth.Factory.getInstance().isLogin()) {
            return;
        }
        PPRequestAuth<Boolean> request = new PPRequestAuth<>(HttpScheme.HTTPS, HttpMethod.POST, "/push/reward",
                new TypeToken<JsonResult<Boolean>>() { }.getType());
        request.addParam("reward", reward);
        // The request is always issued from the main looper, whatever thread called this.
        new Handler(Looper.getMainLooper()).post(() -> PPNetwork.requestCallback(request, new PPCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                // Cleared only after the server accepted it; on failure it stays, and the next
                // call sends it again.
                clearPendingReward();
            }

            @Override
            public void onFail(PPException e) {
                logger.w("sendPendingReward failed : %s", e.getMessage());
            }
        }));
    }

    public void clearPendingReward() {
        PPDataCacheManager.remove(KEY_PENDING_REWARD);
    }
}
