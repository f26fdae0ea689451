package com.brareno.push.internal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.brareno.PPReceiver;
import com.brareno.app.PPApp;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.logger.PPLogger;
import com.brareno.base.logger.PPLoggerFactory;
import com.brareno.push.PPPush;
import com.brareno.push.PPPushLocal;
import com.google.gson.JsonObject;

/**
 * A push message becomes a notification whose click comes back to PPReceiver as
 * "com.brareno.push.click" with the click info; the click opens the app.
 */
public class PPPushImpl implements PPPush {
    private static final PPLogger logger = PPLoggerFactory.getLogger(PPPushImpl.class);

    public static final String ACTION_PUSH_CLICK = "com.brareno.push.click";
    public static final String EXTRA_PUSH_CLICK_INFO = "push_click_info";
    private static final String CHANNEL_ID = "pp_push";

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
        if (TextUtils.isEmpty(message) || ("local".equals(type) && !PPPushLocal.Factory.getInstance().isPushAllow())) {
            return;
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, PPApp.getAppName(), NotificationManager.IMPORTANCE_DEFAULT));

        JsonObject info = new JsonObject();
        info.addProperty("type", type);
        info.addProperty("message", message);
        Intent click = new Intent(context, PPReceiver.class).setAction(ACTION_PUSH_CLICK)
                .putExtra(EXTRA_PUSH_CLICK_INFO, info.toString());
        int id = message.hashCode();
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, click,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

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
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            launch.putExtra(EXTRA_PUSH_CLICK_INFO, clickInfo);
            context.startActivity(launch);
        }

        PPCallback<Void> listener = onClickedListener;
        if (listener != null) {
            listener.onSuccess(null);
        }
    }
}
