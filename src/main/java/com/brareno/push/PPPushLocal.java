package com.brareno.push;

import android.content.Context;

import com.brareno.push.internal.PPPushLocalImpl;

/**
 * Local pushes: a message shown as a notification when its time has come, also after a reboot.
 */
public interface PPPushLocal {
    class Factory {
        private static final class InstanceHolder {
            static final PPPushLocal instance = new PPPushLocalImpl();
        }

        private Factory() { }

        public static PPPushLocal getInstance() {
            return InstanceHolder.instance;
        }
    }

    String KEY_LOCAL_PUSH_ALLOW = "pp_local_push_allow";

    /**
     * The user's consent to local pushes; allowed until set otherwise.
     */
    void setPushAllow(boolean allow);

    boolean isPushAllow();

    /**
     * Shows the message when intervalTime milliseconds have passed. A push with the same id
     * replaces the earlier one.
     */
    void registerPush(Context context, int pushId, long intervalTime, String message);

    void cancelPush(Context context, int pushId);
}
