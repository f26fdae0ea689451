package com.brareno;

import android.app.Activity;

import com.brareno.auth.PPAuth;
import com.brareno.auth.internal.PPAuthImpl;
import com.brareno.base.callback.PPCallback;
import com.brareno.push.PPPush;
import com.brareno.push.PPPushLocal;
import com.brareno.push.helper.PPLocalPushHelper;
import com.brareno.push.internal.PPPushImpl;

/**
 * Wraps the caller's callback of a logout: once the server ended the session, the stored login and
 * the member's data are cleared before the caller hears of it.
 */
public class PPLogoutCallback extends PPCallback<Boolean> {

    protected final Activity activity;

    public PPLogoutCallback(Activity activity, PPCallback<Boolean> callback) {
        super(callback);
        this.activity = activity;
    }

    @Override
    public void onSuccess(Boolean result) {
        ((PPAuthImpl) PPAuth.Factory.getInstance()).logout();
        clearUserData(activity, false);
        super.onSuccess(result);
    }

    /**
     * Clears what is kept for the member: the certification info and the push reward waiting for a
     * login; with clearLocalPush (another member logs in) also the member's local pushes.
     */
    public static void clearUserData(Activity activity, boolean clearLocalPush) {
        ((PPAuthImpl) PPAuth.Factory.getInstance()).setCertificationInfo(null);
        ((PPPushImpl) PPPush.Factory.getInstance()).clearPendingReward();
        if (clearLocalPush) {
            PPLocalPushHelper.cancelLocalPush(activity, PPPushLocal.Factory.getInstance());
        }
    }
}
