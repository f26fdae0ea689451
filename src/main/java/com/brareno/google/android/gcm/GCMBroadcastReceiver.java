/*
 * Handles push broadcasts by action: registration results, incoming messages, retry alarms for
 * registration and a local alarm action. A new registration id is sent to the push server through
 * PPImpl; it is stored and the backoff reset only when that call succeeds. A SERVICE_NOT_AVAILABLE
 * error schedules a retry through AlarmManager with a randomized backoff that doubles each time. A
 * message with non-empty text is handled only while an access token exists. It is parsed into a
 * PPGCMContainer, and a background task maps its type to a gateway-activity intent and posts a
 * notification.
 */
package com.brareno.google.android.gcm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.brareno.auth.PPAuth;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.RegisterTokenResult;
import com.brareno.core.internal.util.PPLog;
import com.brareno.push.PPPushFcm;
import com.brareno.push.PPPushLocal;
import com.brareno.ui.PPImpl;
import com.brareno.ui.activity.PPGCMGatewayActivity;
import com.brareno.ui.internal.UIHelper;

import java.security.SecureRandom;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link BroadcastReceiver} that handles GCM messages.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "GCMBroadcastReceiver";

    private static final String EXTRA_TOKEN = "token";

    /**
     * Action callback used by alarm.
     */
    public static final String ACTION_ALARM = "com.brareno.google.android.gcm.action_alarm";

    private static PowerManager powerManager;

    /**
     * Action used to retry registration.
     */
    private static final String ACTION_RETRY = "com.brareno.google.android.gcm.intent.RETRY";

    /**
     * Supplies the jitter for retry delays.
     */
    private static final Random sRandom = new Random();

    /**
     * A random 64-bit value written as binary digits, created once when the class loads. A retry
     * alarm that fires after the process has restarted carries the older value and is rejected.
     */
    private static final String TOKEN = Long.toBinaryString(new SecureRandom().nextLong());

    /**
     * 3600 seconds is 3,600,000 ms. This is the point past which the backoff stops doubling.
     */
    private static final int MAX_BACKOFF_MS =
            (int) TimeUnit.SECONDS.toMillis(3600); // 1 hour

    @Override
    public final void onReceive(Context context, Intent intent) {
        // All handling happens within this call. For messages this includes waiting on the
        // background notification task, so onReceive returns only after the notification work
        // ends.
        onHandleIntent(context, intent);
    }

    public final void onHandleIntent(Context context, Intent intent) {
        String action = intent.getAction();

        PPLog.d("pplus_gcm", "GCMBroadcastReceiver.onReceive action:" + action + ", context.getPackageName():" + context.getPackageName());

        if (action.equals("com.google.android.c2dm.intent.REGISTRATION")) {
            handleRegistration(context, intent);
        } else if (action.equals("com.google.android.c2dm.intent.RECEIVE")) {
            String messageType = intent.getStringExtra("message_type");
            if (messageType != null) {
                // A deleted-messages notice is only logged. A count that is not a number is logged
                // as an error and otherwise ignored.
                if (messageType.equals("deleted_messages")) {
                    String sTotal = intent.getStringExtra("total_deleted");
                    if (sTotal != null) {
                        try {
                            int total = Integer.parseInt(sTotal);
                            Log.v(TAG, "Received deleted messages notification: " + total);
                        } catch (NumberFormatException e) {
                            PPLog.e("pplus_gcm", "GCM returned invalid number of deleted messages: " +
                                    sTotal);
                        }
                    }
                } else {
                    PPLog.e("pplus_gcm", "Received unknown special message: " + messageType);
                }
            } else {
                // A message with no message_type is an ordinary data message.
                onMessage(context, intent);
            }
        } else if (action.equals(ACTION_RETRY)) {
            String token = intent.getStringExtra(EXTRA_TOKEN);
            // Only retry intents carrying this process's TOKEN are acted on; any other token is
            // logged and the intent is ignored.
            if (!TOKEN.equals(token)) {
                PPLog.e("pplus_gcm", "Received invalid token: " + token);
                return;
            }

            // The retry intent does not record which operation failed, so the current registration
            // state decides. A registered device retries unregistering, and an unregistered one
            // registers again with the configured sender id.
            if (GCMRegistrar.isRegistered(context)) {
                GCMRegistrar.internalUnregister(context);
            } else {
                String senderId = PPCore.getInstance().getConfig().optionalConfig.gcmSenderId;
                GCMRegistrar.internalRegister(context, senderId);
            }
        } else if (action.equals(ACTION_ALARM)) {
            // Alarm broadcasts go through the same path as pushed messages. onMessage's "local"
            // extra decides whether the local-push permission applies.
            onMessage(context, intent);
        }
        
    }

    private void handleRegistration(Context context, Intent intent) {
        String registrationId = intent.getStringExtra("registration_id");
        String error = intent.getStringExtra("error");
        String unregistered = intent.getStringExtra("unregistered");

        PPLog.d("pplus_gcm", "handleRegistration: registrationId = " + registrationId
                + ", error = " + error + ", unregistered = " + unregistered);

        // With no valid PPImpl, the id is neither sent nor stored locally.
        if (registrationId != null && PPImpl.getInstanceIfValid() != null) {
            ((PPImpl) PPImpl.getInstanceIfValid()).registerDeviceTokenToPushServer(registrationId, new ApiCallbackAdapter<RegisterTokenResult>() {
                @Override
                public void onSuccess(RegisterTokenResult result) {
                    // This is reached only after the server accepts the token. If the call errors,
                    // nothing is stored and no retry is scheduled from here.
                    GCMRegistrar.resetBackoff(context);
                    GCMRegistrar.setRegistrationId(context, registrationId);
                    PPPushFcm.savePushAllow(result.isC2dmNotificationYn());
                }

                @Override
                public void onError(Throwable t) {
                }
            });
        }

        // The else branch also runs after a successful registration, when error is null. Only
        // SERVICE_NOT_AVAILABLE leads to a retry.
        if (unregistered != null) {
            GCMRegistrar.resetBackoff(context);
            onUnregistered(context, registrationId);
        } else {
            PPLog.d("pplus_gcm", "Registration error: " + error);
            // Check if it is a recoverable error.
            if ("SERVICE_NOT_AVAILABLE".equals(error)) {
                // The default onRecoverableError returns true, so this class always retries on
                // this error unless a subclass overrides that method.
                boolean retry = onRecoverableError(context, error);
                if (retry) {
                    int backoff = GCMRegistrar.getBackoff(context);
                    // Use a random number between half and 1.5x the backoff
                    int nextAttempt = (backoff / 2) + sRandom.nextInt(backoff);
                    PPLog.d("pplus_gcm", "Scheduling registration retry, backoff = " + nextAttempt +
                            " (" + backoff + ")");
                    Intent retryIntent = new Intent(ACTION_RETRY).setPackage(context.getPackageName());
                    retryIntent.putExtra(EXTRA_TOKEN, TOKEN);

                    // The fixed request code 0 with FLAG_UPDATE_CURRENT reuses a single
                    // PendingIntent, so a newer retry replaces the extras of one still pending.
                    // FLAG_IMMUTABLE is required for broadcasts created on recent Android
                    // versions.
                    PendingIntent retryPendingIntent = PendingIntent
                            .getBroadcast(context, 0, retryIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    // ELAPSED_REALTIME counts time spent asleep but does not wake the device. A
                    // retry due during sleep fires at the next wake-up.
                    am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + nextAttempt,
                            retryPendingIntent);
                    // Next retry should wait longer.
                    if (backoff < MAX_BACKOFF_MS) {
                        // The cap is checked before doubling, so the stored value can pass it
                        // once. For example, 2,500,000 becomes 5,000,000, after which doubling
                        // stops.
                        GCMRegistrar.setBackoff(context, backoff * 2);
                    }
                } else {
                    PPLog.d("pplus_gcm", "Not retrying failed operation");
                }
            }
        }
    }

    /**
     * Returning false from an override turns off scheduled retries for SERVICE_NOT_AVAILABLE.
     */
    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    protected void onRegistered(Context context, String registrationId) {
    }

    protected void onUnregistered(Context context, String registrationId) {
    }

    /**
     * A message is dropped without a log when its "message" extra is empty or no access token is
     * stored.
     */
    protected void onMessage(Context context, Intent intent) {
        try {
            if (!TextUtils.isEmpty(intent.getStringExtra("message"))) {
                PPDataCacheManager.initialize(context);
                if (!TextUtils.isEmpty(PPAuth.Factory.getInstance().getAccessToken())) {
                    boolean isLocalPush = intent.getBooleanExtra("local", false);

                    // 로컬푸시에 대한 처리를 판단합니다.
                    if (isLocalPush && !PPPushLocal.Factory.getInstance().isPushAllow()) {
                        PPLog.d("pplus_gcm", "Local Push Allow : false");
					} else {
						PPGCMContainer gcm = new PPGCMContainer(context);
						// Text that is not a JSON object throws JSONException, which the first
						// catch logs.
						JSONObject json = new JSONObject(intent.getStringExtra("message"));
						gcm.setGCMMessage(json);
						PPLog.d("pplus_gcm", "GCM : " + gcm.toString());
						doGCMIntent(context, gcm);
					}

				}
			}
		} catch (JSONException e)
		{
			Log.v("pplus_gcm", "GCM: Json error " + e.getMessage());
		} catch (Exception e)
		{
			// Any other failure is also only logged, so a bad message never propagates out of the
			// receiver.
			Log.v("pplus_gcm", "GCM: unexpected error!: " + e.getMessage());
		}
    }


    /**
     * A container that reports itself unavailable produces no notification.
     */
    private static void doGCMIntent(Context context, PPGCMContainer gcm) {
        if (gcm.available()) {
            Intent intent = new Intent(context, PPGCMGatewayActivity.class);
            startGCMCommonAction(context, intent, gcm);
        }
    }

    private static void startGCMCommonAction(Context context, Intent intent, PPGCMContainer gcm) {
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        doGCMCommonActionAsync(context, intent, gcm);
    }    

    /**
     * 시간이 오래 걸리는 작업은 여기 붙입니다.
     */
    private static void doGCMCommonActionAsync(final Context context, final Intent intent, final PPGCMContainer gcm) {
        AsyncTask<Void, Void, Void> aSyncTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                PPGCMGatewayActivity.MSGTYPE msgType = null;
                String type = gcm.getType();
                // The id joins the package name and type, for example "<package>:gift". Each type
                // therefore has one notification slot, and a new gift message replaces the
                // previous one.
                String notiId = context.getPackageName() + ":" + type;
                if (type.equals("ad")) {
                    msgType = PPGCMGatewayActivity.MSGTYPE.AD;
                } else if (type.equals("game")) {
                    msgType = PPGCMGatewayActivity.MSGTYPE.GAME;
                } else if (type.equals("gift")) {
                    msgType = PPGCMGatewayActivity.MSGTYPE.GIFT;
                } else if (type.equals("fight")) {
                    msgType = PPGCMGatewayActivity.MSGTYPE.FIGHT;
                } else if (type.equals("alarm")) {
                    msgType = PPGCMGatewayActivity.MSGTYPE.ALARM;
                } else {
                    // Types other than the five listed produce no intent and no notification.
                    PPLog.w("pplus_gcm", "PP_SDK doesn't support for this type : " + type);
                    return null;
                }

                intent.putExtra("gcm_type", msgType);
                intent.putExtra("gcm_title", gcm.getTitle());
                intent.putExtra("gcm_content", gcm.getContent());
                intent.putExtra("gcm_noti_id", notiId);
                intent.putExtra("extra_info", gcm.extraInfo);

                if (!TextUtils.isEmpty(gcm.getURL()))
                    intent.putExtra("gcm_url", gcm.getURL());

                // NEW_TASK is needed because the activity is started from a non-activity context
                // once the notification is tapped.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // Cancelling first means the same notiId is posted fresh rather than updated in
                // place.
                UIHelper.cancelNotification(context, notiId);

                // Older devices get the basic notification layout.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    PPLog.d("pplus_gcm", "old notification...");
                    UIHelper.notifyNotification(context,
                            UIHelper.generateNotificationOlder(context, gcm.getTitle(), gcm.getContent(), intent, true),
                            notiId);
                } else {
                    PPLog.d("pplus_gcm", "new notification...");
                    UIHelper.generateExpandNotification(context, gcm, intent, notiId);
                }

                return null;
            }
        };

        try {
            // get() blocks the caller, here the receiver's thread, until doInBackground finishes.
            // The work moves to a worker thread, but onReceive still waits. Failures and
            // interruptions are only printed.
            aSyncTask.execute().get();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
