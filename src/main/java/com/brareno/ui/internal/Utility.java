package com.brareno.ui.internal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.brareno.base.exception.PPException;
import com.brareno.core.LogLevel;
import com.brareno.core.PPCallback;
import com.brareno.core.PPConfig;
import com.brareno.core.PlatformCode;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.util.PPLog;
import com.brareno.payment.api.model.GoogleIAPResult;
import com.brareno.payment.google.PPPaymentGoogle;
import com.brareno.ui.PPDelegate;
import com.brareno.ui.PPImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Helpers of the facade: the game's property values as the config's types, the local alarms, the
 * unfinished purchases and the valid-instance check.
 */
public class Utility {

    /** The alarm broadcast GCMBroadcastReceiver shows as a local push. */
    private static final String ACTION_ALARM = "com.brareno.google.android.gcm.action_alarm";

    /**
     * The value of a property as setPropertiesToCore reads it: the int constants of PPProperties
     * become the config's enums, use_imei "YES"/"NO" a Boolean, app_id and the port an Integer and
     * request_timeout (seconds) milliseconds. Other values are returned as they are.
     */
    public static Object checkEnumProperties(String key, Object value) {
        if (value instanceof Number) {
            int i = ((Number) value).intValue();
            switch (key) {
                case "target_server":
                    return PPConfig.ApiServer.values()[i];
                case "log_level":
                    return i == 0 ? LogLevel.DEBUG : LogLevel.ERROR;
                case "android_screen_orientation":
                case "android_csboard_orientation":
                    return PPConfig.ScreenOrientation.values()[i];
                case "android_target_market":
                    return PPConfig.PG.values()[i];
                case "external_platform_code":
                    return PlatformCode.values()[i];
                case "request_timeout":
                    return i * 1000;
                case "app_id":
                case "develop_env_server_port":
                    return i;
            }
        } else if (value instanceof String) {
            switch (key) {
                case "use_imei":
                    return "YES".equalsIgnoreCase((String) value);
                case "app_id":
                case "develop_env_server_port":
                    return Integer.valueOf((String) value);
            }
        }
        return value;
    }

    /** The alarm shows jsonMessage as a local push intervalTime ms from now. */
    public static void registerAlarm(Context context, int alarmId, long intervalTime, String jsonMessage) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + intervalTime,
                alarmIntent(context, alarmId, jsonMessage));
    }

    public static void cancelAlarm(int alarmId) {
        Context context = PPCore.getInstance().getCtx();
        PendingIntent alarm = alarmIntent(context, alarmId, null);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(alarm);
        alarm.cancel();
    }

    private static PendingIntent alarmIntent(Context context, int alarmId, String jsonMessage) {
        Intent intent = new Intent(ACTION_ALARM).setPackage(context.getPackageName())
                .putExtra("message", jsonMessage).putExtra("local", true);
        return PendingIntent.getBroadcast(context, alarmId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Retries the unfinished purchases; each one goes to the delegate's onRetryPurchase. */
    public static void checkUnfinishedTransaction() {
        checkUnfinishedTransaction(null);
    }

    /**
     * Sends the store's unfinished purchases to the server again. The delegate hears
     * onRetryUnfinishedPurchaseStart, onUnfinishedPurchaseItemCount, then each purchase (through
     * onRetryPurchase, or all in one JSON array to the callback when one is given) and, when there
     * were any, onRetryUnfinishedPurchaseEnd. A failure goes to the callback as an error envelope.
     */
    public static void checkUnfinishedTransaction(final PPCallback callback) {
        if (!checkValidInstance(true) || ((PPImpl) PPImpl.getInstanceIfValid()).getDelegate() == null) {
            return;
        }
        final PPDelegate delegate = ((PPImpl) PPImpl.getInstanceIfValid()).getDelegate();
        delegate.onRetryUnfinishedPurchaseStart();

        PPPaymentGoogle.retryUnfinishedPurchase(PPCore.getInstance().getCtx(), new com.brareno.base.callback.PPCallback<List<GoogleIAPResult>>() {
            @Override
            public void onSuccess(List<GoogleIAPResult> results) {
                delegate.onUnfinishedPurchaseItemCount(results.size());
                List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
                for (GoogleIAPResult r : results) {
                    // Bought before this call: is_already_purchased is true.
                    if (callback == null) {
                        JSONManager.invokeOnRetryPurchase(r.getProductId(), null, r.getProductType(), r.getPayId(),
                                r.getDeveloperPayload(), r.getUserPayload(), r.getPurchaseToken(), r.getTime(), true);
                    } else {
                        items.add(JSONManager.makePurchaseItem(r.getProductId(), null, r.getProductType(), r.getPayId(),
                                r.getDeveloperPayload(), r.getUserPayload(), r.getPurchaseToken(), r.getTime(), true));
                    }
                }
                JSONManager.invokeOnRetryPurchase(items, callback);
                if (!results.isEmpty()) {
                    delegate.onRetryUnfinishedPurchaseEnd();
                }
            }

            @Override
            public void onFail(PPException e) {
                PPLog.w("pplus_iap", "retry unfinished purchase failed", e);
                if (callback != null) {
                    callback.onSuccess(JSONManager.composeDelegateMsg(e, null));
                }
            }
        });
    }

    /**
     * Drops a finished T store / olleh market transaction. Those stores' input activities, which
     * keep the transactions, are not in this build, so there is none to drop.
     */
    public static void removeTransaction(String transactionId) {
        PPLog.w("pplus_iap", "no transaction kept for " + transactionId);
    }

    /**
     * True when the facade was initialized (and, with needLogin, a member is logged in); otherwise
     * logs why the call cannot go on.
     */
    public static boolean checkValidInstance(boolean needLogin) {
        if (PPImpl.getInstanceIfValid() == null) {
            PPLog.e("pplus", "PPImpl.initialize must be called first");
            return false;
        }
        if (needLogin && !PPCore.getInstance().isLoggedIn()) {
            PPLog.e("pplus", "you should log in brareno first, to call PP api");
            return false;
        }
        return true;
    }
}
