package com.brareno.member;

import android.app.Activity;
import android.content.Context;

import com.brareno.auth.request.api.model.LoginResult;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.task.PPWorkTask;
import com.brareno.core.internal.model.ProfileAll;
import com.brareno.member.internal.PPMemberImpl;
import com.brareno.member.model.PPAccount;

import java.util.Map;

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

    // Dashboard, profile, contacts, friends and invitations.

    /**
     * Opens the account dashboard; the callback hears "login" (a guest logged in to an account),
     * "logout" (logged out or unregistered), or null (closed with the account as it was).
     */
    void openDashboard(Activity activity, PPCallback<String> callback);

    /**
     * Opens the editor of one profile item ("nickname", "gender"); false for another type. The
     * callback gets the item with its new value.
     */
    boolean openProfile(Context context, String profileType, PPCallback<Map<String, String>> callback);

    /**
     * Reads one profile item ("nickname", "gender"); false for another type.
     */
    boolean getProfile(String profileType, PPCallback<Map<String, String>> callback);

    /** Reads the whole profile. */
    void getProfile(PPCallback<ProfileAll> callback);

    /**
     * Makes an image from the gallery the profile image; the callback gets its URL. Without the
     * permission the message is shown and the call fails.
     */
    void openProfileImage(Context context, boolean isPermissionAllow, String noPermissionMessage, PPCallback<String> callback);

    /** Opens the friend list to block friends or lift their block. */
    void blockFriend(Context context, PPCallback<Void> callback);

    /**
     * Picks a contact with the system's contact picker and sends it with the member's own number
     * to find friends; the callback gets how many contacts the platform took.
     */
    void exportContacts(Context context, PPCallback<Long> callback);

    /** Whether the device has contacts with a phone number (needs the contacts permission). */
    void checkDeviceContact(Activity activity, PPCallback<Boolean> callback);

    /** Sends the member's invitation by SMS to the phone number. */
    void sendInvitation(Activity activity, String phoneNumber, String snsUserSrl, String rewardId, boolean isReview, PPCallback<Void> callback);

    /** Shares the member's invitation through an app the user picks. */
    void shareInvitation(Activity activity, boolean isReview, PPCallback<Void> callback);

    /** Unregisters the logged-in guest, then logs out. */
    void unregisterAnonymous(Activity activity, PPCallback<Boolean> callback);
}
