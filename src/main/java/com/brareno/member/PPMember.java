package com.brareno.member;

import android.app.Activity;

import com.brareno.auth.request.api.model.LoginResult;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.task.PPWorkTask;
import com.brareno.member.internal.PPMemberImpl;
import com.brareno.member.model.PPAccount;

/**
 * Member (pmang id) module.
 */
public interface PPMember {
    class Factory {
        private static final class InstanceHolder {
            static final PPMember instance = new PPMemberImpl();
        }

        private Factory() { }

        public static PPMember getInstance() {
            return InstanceHolder.instance;
        }
    }

    /**
     * Logs in silently when it can, otherwise through the login screens; then the publisher policy
     * and the certification the member needs.
     */
    void login(Activity activity, PPCallback<LoginResult> callback);

    /**
     * Logs in silently with the stored login, or fails without opening a screen.
     */
    void autoLogin(Activity activity, PPCallback<LoginResult> callback);

    /**
     * Ends the session on the server, then the stored login and the member's data here.
     */
    PPWorkTask<Boolean, PPCallback<Boolean>> logout(Activity activity, PPCallback<Boolean> callback);

    /**
     * Turns the logged-in guest into a pmang id account (an existing one or a new one).
     */
    void merge(Activity activity, PPCallback<PPAccount> callback);
}
