/*
 * Each static method forwards its arguments unchanged to the same method of the PPGMember
 * singleton, so the behavior and threading are whatever PPGMemberImpl does. isAvailableGuestLogin
 * is the only one that answers by return value rather than through a callback.
 */
package com.brareno.global;

import android.app.Activity;

import com.brareno.auth.request.api.model.LoginResult;
import com.brareno.base.callback.PPCallback;
import com.brareno.member.PPGMember;

/**
 * Static entry points of the global member module (SNS and guest accounts), as the Unity facade
 * calls them. Each returns at once and reports through the callback.
 */
public class PPGlobal {

    /**
     * Private: the class is used only through its static methods.
     */
    private PPGlobal() {
    }

    public static void autoLogin(Activity activity, PPCallback<LoginResult> callback) {
        PPGMember.Factory.getInstance().autoLogin(activity, callback);
    }

    public static boolean isAvailableGuestLogin() {
        return PPGMember.Factory.getInstance().isAvailableGuestLogin();
    }

    public static void loginByAccessToken(Activity activity, String accessToken, PPCallback<LoginResult> callback) {
        PPGMember.Factory.getInstance().loginByAccessToken(activity, accessToken, callback);
    }

    public static void loginByGuest(Activity activity, PPCallback<LoginResult> callback) {
        PPGMember.Factory.getInstance().loginByGuest(activity, callback);
    }

    public static void loginByMemberChoice(Activity activity, long targetMemberId, PPCallback<LoginResult> callback) {
        PPGMember.Factory.getInstance().loginByMemberChoice(activity, targetMemberId, callback);
    }

    /**
     * provider is passed as given, e.g. "google"; this overload goes through the provider's
     * sign-in screen.
     */
    public static void loginBySns(Activity activity, String provider, PPCallback<LoginResult> callback) {
        PPGMember.Factory.getInstance().loginBySns(activity, provider, callback);
    }

    /**
     * With a provider token already in hand, no sign-in screen is opened.
     */
    public static void loginBySns(Activity activity, String provider, String accessToken, PPCallback<LoginResult> callback) {
        PPGMember.Factory.getInstance().loginBySns(activity, provider, accessToken, callback);
    }

    public static void logout(Activity activity, PPCallback<Boolean> callback) {
        PPGMember.Factory.getInstance().logout(activity, callback);
    }

    public static void revoke(PPCallback<Boolean> callback) {
        PPGMember.Factory.getInstance().revoke(callback);
    }

    /**
     * Unlike the login calls it takes no Activity; the account unregistered is the one logged in.
     */
    public static void unregister(PPCallback<Boolean> callback) {
        PPGMember.Factory.getInstance().unregister(callback);
    }
}
