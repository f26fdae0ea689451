package com.brareno.ui.internal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.brareno.R;
import com.brareno.core.PPConfig;
import com.brareno.core.internal.PPCore;
import com.brareno.google.android.gcm.PPGCMContainer;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

/**
 * Screen helpers of the facade's activities.
 */
public class UIHelper {
    private static final String SDK_VERSION = "1.8 170111";

    /** The orientation the SDK's screens take, worked out again from the config after a reset. */
    private static Integer screenOrientation;

    /** Forgets the orientation, so the next screen reads it from the current config. */
    public static void resetScreenOrientation() {
        screenOrientation = null;
    }

    public static int getScreenOrientation() {
        if (screenOrientation == null) {
            PPConfig.ScreenOrientation o = PPCore.getInstance().getConfig().optionalConfig.screenOrientation;
            screenOrientation = o == PPConfig.ScreenOrientation.PORTRAIT ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    : o == PPConfig.ScreenOrientation.SENSOR_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
        return screenOrientation;
    }

    public static String getSDKVersion() {
        return SDK_VERSION;
    }

    //region push: the notifications of server and local pushes (GCMBroadcastReceiver, PPGCMGatewayActivity)

    private static final String PUSH_CHANNEL_ID = "pp_gcm";

    public static boolean isPackageExists(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Whether the app's manifest asks for the permission. */
    public static boolean checkManifestPermission(Context context, String permission) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            return info.requestedPermissions != null && Arrays.asList(info.requestedPermissions).contains(permission);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** A push's notification is kept under its id (one per push type), so a newer one replaces it. */
    public static void cancelNotification(Context context, String notiId) {
        notificationManager(context).cancel(notiId, 0);
    }

    public static void notifyNotification(Context context, Notification notification, String notiId) {
        notificationManager(context).notify(notiId, 0, notification);
    }

    /**
     * A plain notification of the title and content; a tap starts the intent's activity, which
     * acts on the push when gcmNoti is set (PPGCMGatewayActivity).
     */
    public static Notification generateNotificationOlder(Context context, String title, String content, Intent intent, boolean gcmNoti) {
        intent.putExtra("gcm_noti", gcmNoti);
        return builder(context, title, content, intent).setAutoCancel(true).build();
    }

    /**
     * Shows the push as the message styles it: its colours (when it sets any), priority, sound,
     * vibration and light, the ongoing and cancel flags, a large icon (a drawable's name) and a
     * big picture from its image URL.
     */
    public static void generateExpandNotification(Context context, PPGCMContainer gcm, Intent intent, String notiId) {
        intent.putExtra("gcm_noti", true);
        boolean styled = gcm.isExpandNoti();
        Notification.Builder builder = builder(context, colored(gcm.getTitleForHtml(), styled, gcm.getTitleColor()),
                colored(gcm.getContentForHtml(), styled, gcm.getContentColor()), intent)
                .setPriority(gcm.getNotificationPriority())
                .setOngoing(gcm.isOnGoing())
                .setAutoCancel(gcm.autoCancel())
                .setOnlyAlertOnce(gcm.onlyAlertOnce());
        if (styled) {
            builder.setColor(gcm.getNotiBGColor());
        }
        // The options' bits are Notification's defaults (1 sound, 2 vibrate, 4 light); a pattern
        // or light of the message replaces the default one.
        int defaults = gcm.getNotificationOptions();
        if (gcm.getVibrates() != null) {
            builder.setVibrate(gcm.getVibrates());
            defaults &= ~Notification.DEFAULT_VIBRATE;
        }
        int[] light = gcm.getLight();
        if (light != null && light[1] > 0) {
            builder.setLights(light[0], light[1], light[2]);
            defaults &= ~Notification.DEFAULT_LIGHTS;
        }
        builder.setDefaults(defaults);
        int largeIcon = context.getResources().getIdentifier(gcm.getNotificationLargeIcon(), "drawable", context.getPackageName());
        if (largeIcon != 0) {
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIcon));
        }
        Bitmap picture = null;
        if (!gcm.getBigImageURL().isEmpty()) {
            try (InputStream in = new URL(gcm.getBigImageURL()).openStream()) {
                picture = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                // Without its picture the push is shown with its text.
            }
        }
        builder.setStyle(picture != null ? new Notification.BigPictureStyle().bigPicture(picture)
                : new Notification.BigTextStyle().bigText(gcm.getContentForHtml()));
        notifyNotification(context, builder.build(), notiId);
    }

    private static CharSequence colored(CharSequence text, boolean styled, int color) {
        if (!styled) {
            return text;
        }
        SpannableString colored = new SpannableString(text);
        colored.setSpan(new ForegroundColorSpan(color), 0, colored.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return colored;
    }

    private static Notification.Builder builder(Context context, CharSequence title, CharSequence content, Intent intent) {
        notificationManager(context).createNotificationChannel(new NotificationChannel(PUSH_CHANNEL_ID,
                context.getString(R.string.pp_noti_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
        PendingIntent tap = PendingIntent.getActivity(context, intent.getStringExtra("gcm_noti_id").hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(context, PUSH_CHANNEL_ID)
                .setSmallIcon(R.drawable.pp_notification_icon)
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(tap);
    }

    private static NotificationManager notificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
    //endregion
}
