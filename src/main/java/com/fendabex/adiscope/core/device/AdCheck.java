package com.fendabex.adiscope.core.device;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * The Google advertising id. Where it cannot be read or the user limited ad tracking, the zero id
 * stands for it.
 */
public final class AdCheck {
    public static final String ZERO_ID = "00000000-0000-0000-0000-000000000000";

    private AdCheck() {
    }

    /**
     * Blocking: call it off the main thread.
     */
    public static String getGoogleAdid(Context context) {
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            if (info != null && !info.isLimitAdTrackingEnabled() && isAdIdValid(info.getId())) {
                return info.getId();
            }
        } catch (Throwable t) {
            Logger.w("advertising id unavailable: " + t);
        }
        return ZERO_ID;
    }

    public static boolean isAdIdValid(String adId) {
        return adId != null && !adId.isEmpty() && !ZERO_ID.equals(adId);
    }

    /**
     * Reads the id on a worker thread and sends it to the handler as the message's obj.
     */
    public static void requestAdvertisingId(final Activity activity, final Handler handler) {
        final Context context = activity == null ? null : activity.getApplicationContext();
        new Thread(() -> {
            String id = context == null ? ZERO_ID : getGoogleAdid(context);
            handler.sendMessage(Message.obtain(handler, 0, id));
        }, "adiscope-adid").start();
    }
}
