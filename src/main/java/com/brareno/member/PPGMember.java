package com.brareno.member;

import android.app.Activity;

import com.brareno.auth.request.api.model.LoginResult;
import com.brareno.base.callback.PPCallback;
import com.brareno.member.internal.PPGMemberImpl;

/**
 * Global member (SNS and guest) module.
 */
public interface PPGMember {
    class Factory {
        private static final class InstanceHolder {
            static final PPGMember instance = new PPGMemberImpl();
        }

        private Factory() { }

        public static PPGMember getInstance() {
            return InstanceHolder.instance;
        }
    }

    /**
     * Logs in again with the stored login, or fails without a screen.
     */
    void autoLogin(Activity activity, PPCallback<LoginResult> callback);

    /**
     * True while no member's account is logged in here: nobody, or a guest.
     */
    boolean isAvailableGuestLogin();

    /**
     * Logs in with a platform access token the game kept.
     */
    void loginByAccessToken(Activity activity, String accessToken, PPCallback<LoginResult> callback);

    /**
     * Logs in as the device's guest (made on its first guest login).
     */
    void loginByGuest(Activity activity, PPCallback<LoginResult> callback);

    /**
     * Logs in as one of the members that logged in on this device.
     */
    void loginByMemberChoice(Activity activity, long targetMemberId, PPCallback<LoginResult> callback);

    /**
     * Signs in with the provider ("google", ...) on its sign-in screen, then logs in, registers or
     * links the account as the platform answers.
     */
    void loginBySns(Activity activity, String provider, PPCallback<LoginResult> callback);

    /**
     * The same with a provider token the game already has: no sign-in screen.
     */
    void loginBySns(Activity activity, String provider, String accessToken, PPCallback<LoginResult> callback);

    void logout(Activity activity, PPCallback<Boolean> callback);

    /**
     * The member's provider took back the app's access.
     */
    void revoke(PPCallback<Boolean> callback);

    /**
     * Unregisters the logged-in account, then logs out. An SNS account can take it back at its
     * next sign-in.
     */
    void unregister(PPCallback<Boolean> callback);
}
