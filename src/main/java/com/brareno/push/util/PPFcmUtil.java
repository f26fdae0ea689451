/*
 * Fetches the Firebase Cloud Messaging registration token and hands it to a PPCallback.
 * getFcmToken runs its checks in order: Google Play services must be usable (via
 * checkPlayServices), and both Firebase string resources must be non-empty. It then starts the
 * default FirebaseApp if none exists and asks FirebaseMessaging for the token. Failures are
 * reported through onFail with code -1 rather than thrown to the caller.
 */
package com.brareno.push.util;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.brareno.app.util.PPAppUtil;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.exception.PPException;
import com.brareno.base.logger.PPLogger;
import com.brareno.base.logger.PPLoggerFactory;

public class PPFcmUtil {

    private static final PPLogger logger = PPLoggerFactory.getLogger(PPFcmUtil.class);

    private PPFcmUtil() {
    }

    /**
     * The result arrives asynchronously: the method returns once the token task is started, and
     * onSuccess or onFail runs later from the task's completion listener. The three checks above
     * it each return early, so no Firebase call is made when any of them fails.
     */
    public static void getFcmToken(Context context, PPCallback<String> callback) {
        try {
            if (!checkPlayServices(context)) {
                callback.onFail(new PPException(-1, "Firebase error, Google Play service is not available."));
                return;
            }

            if (TextUtils.isEmpty(PPAppUtil.getString(context, "google_app_id"))) {
                callback.onFail(new PPException(-1, "if you want use Firebase, set 'google_app_id' in the string.xml"));
                return;
            }

            if (TextUtils.isEmpty(PPAppUtil.getString(context, "gcm_defaultSenderId"))) {
                callback.onFail(new PPException(-1, "if you want use Firebase, set 'gcm_defaultSenderId' in the string.xml"));
                return;
            }

            // Initializes from the app's resources only when no FirebaseApp exists yet, so a later
            // call reuses the running instance instead of initializing a second one.
            if (FirebaseApp.getApps(context).isEmpty()) {
                FirebaseApp.initializeApp(context);
            }

            FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();
            Task<String> task = firebaseMessaging.getToken();
            task.addOnCompleteListener(completed -> {
                if (!completed.isSuccessful()) {
                    callback.onFail(new PPException(-1, "Fetching FCM registration token failed",
                            completed.getException()));
                    return;
                }
                callback.onSuccess(completed.getResult());
            });
        } catch (Exception e) {
            // Catches anything thrown while checking or starting the request; failures of the
            // token task itself come through the listener above instead.
            callback.onFail(new PPException(-1, "Failed to complete fcm token", e));
        }
    }

    /**
     * Returns true on SUCCESS and also on a user-resolvable error code, which is only logged as a
     * warning, so getFcmToken still requests a token in that case; only a non-resolvable code
     * returns false.
     */
    private static boolean checkPlayServices(Context context) {
        final GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        final int result = googleAPI.isGooglePlayServicesAvailable(context);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                logger.w("checkPlayService, resultCode : %d", result);
                return true;
            }
            logger.e("checkPlayService, This device is not supported.");
            return false;
        }
        return true;
    }
}
