/*
 * Login, auto login and merge go to helpers, and logout goes to the logout request. The screen
 * features (dashboard, profile image, contact export) start PPActivity with a fragment class name,
 * using a callback id from PPCallbackManager as the request code. Other calls wrap the caller's
 * callback to convert the API result, for example an account into "login" or "logout", or an
 * invitation text into an SMS or a share sheet. Guest unregister and the device contact check fail
 * locally when their preconditions are not met.
 */
package com.brareno.member.internal;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.content.DialogInterface;

import com.brareno.PPActivity;
import com.brareno.PPLogoutCallback;
import com.brareno.R;
import com.brareno.auth.PPAuth;
import com.brareno.auth.request.api.model.LoginResult;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.callback.PPCallbackWrapped;
import com.brareno.base.exception.PPCancelException;
import com.brareno.base.exception.PPException;
import com.brareno.base.exception.PPPermissionException;
import com.brareno.base.manager.PPCallbackManager;
import com.brareno.base.manager.PPGsonManager;
import com.brareno.base.manager.PPPermissionManager;
import com.brareno.base.util.PPDialogUtil;
import com.brareno.base.task.PPWorkTask;
import com.brareno.core.internal.model.ProfileAll;
import com.brareno.member.PPMember;
import com.brareno.member.api.PPFriendApi;
import com.brareno.member.api.PPLoginApi;
import com.brareno.member.api.PPMemberApi;
import com.brareno.member.api.model.Contacts;
import com.brareno.member.dialog.PPFriendBlockDialog;
import com.brareno.member.dialog.PPProfileDialog;
import com.brareno.member.fragment.PPContactPickerFragment;
import com.brareno.member.fragment.PPDashboardFragment;
import com.brareno.member.fragment.PPProfileImageFragment;
import com.brareno.member.api.PPLoginSnsApi;
import com.brareno.member.helper.PPCiHelper;
import com.brareno.member.helper.PPLoginHelper;
import com.brareno.member.model.PPAccount;
import com.brareno.network.api.model.YN;
import com.brareno.network.exception.PPApiException;
import com.brareno.network.exception.model.ErrorCode;
import com.google.gson.JsonElement;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Holds no state apart from the constant list of profile types; everything else comes from
 * arguments and the PPAuth singleton.
 */
public class PPMemberImpl implements PPMember {

    @Override
    public void login(Activity activity, PPCallback<LoginResult> callback) {
        PPLoginHelper.loginByPmang(activity, callback);
    }

    @Override
    public void autoLogin(Activity activity, PPCallback<LoginResult> callback) {
        PPLoginHelper.autoLoginByPmang(activity, callback);
    }

    @Override
    public PPWorkTask<Boolean, PPCallback<Boolean>> logout(Activity activity, PPCallback<Boolean> callback) {
        return PPLoginApi.requestLogout(new PPLogoutCallback(activity, callback));
    }

    @Override
    public void merge(Activity activity, PPCallback<PPAccount> callback) {
        PPCiHelper.checkMerge(activity, callback);
    }

    // Dashboard, profile, contacts, friends and invitations.

    private static final List<String> PROFILE_TYPES = Arrays.asList(PPProfileDialog.NICKNAME, PPProfileDialog.GENDER);

    /** Opens an SDK screen for its result, which the callback gets under "value". */
    private static void openForResult(Activity activity, Class<?> content, PPCallback<?> callback) {
        Intent intent = new Intent(activity, PPActivity.class)
                .putExtra(PPActivity.CONTENT, content.getName())
                .putExtra(PPActivity.BUNDLE, new Bundle());
        // The request code is the id PPCallbackManager returns for the callback, which ties the
        // activity result to that callback.
        activity.startActivityForResult(intent, PPCallbackManager.registerCallback(callback));
    }

    @Override
    public void openDashboard(Activity activity, PPCallback<String> callback) {
        openForResult(activity, PPDashboardFragment.class, new PPCallbackWrapped<String, PPAccount>(callback) {
            @Override
            public void onSuccess(PPAccount account) {
                // A logout is checked first and gives "logout". A login result gives "login". A
                // null account, or one with neither, gives null.
                String result = null;
                if (account != null && account.isLogout()) {
                    result = "logout";
                } else if (account != null && account.getLoginResult() != null) {
                    result = "login";
                }
                onOriginalSuccess(result);
            }

            @Override
            public void onFail(PPException exception) {
                // Closing the dashboard leaves the account as it was.
                if (exception instanceof PPCancelException) {
                    // A cancel is reported as success with null, the same as an unchanged account;
                    // any other failure passes through.
                    onOriginalSuccess(null);
                } else {
                    super.onFail(exception);
                }
            }
        });
    }

    @Override
    public boolean openProfile(Context context, String profileType, PPCallback<Map<String, String>> callback) {
        // Only nickname and gender are accepted; any other type returns false and no dialog opens.
        if (!PROFILE_TYPES.contains(profileType)) {
            return false;
        }
        new PPProfileDialog(context, profileType, callback).show();
        return true;
    }

    @Override
    public boolean getProfile(String profileType, PPCallback<Map<String, String>> callback) {
        if (!PROFILE_TYPES.contains(profileType)) {
            return false;
        }
        PPMemberApi.requestProfile(new PPCallbackWrapped<Map<String, String>, ProfileAll>(callback) {
            @Override
            public void onSuccess(ProfileAll profile) {
                // The profile is turned into a JSON tree, and the field named by profileType is
                // read into a one-entry map keyed by that type. A missing or JSON-null field maps
                // to null.
                JsonElement value = PPGsonManager.getInstance().toJsonTree(profile).getAsJsonObject().get(profileType);
                onOriginalSuccess(Collections.singletonMap(profileType, value == null || value.isJsonNull() ? null : value.getAsString()));
            }
        });
        return true;
    }

    @Override
    public void getProfile(PPCallback<ProfileAll> callback) {
        PPMemberApi.requestProfile(callback);
    }

    @Override
    public void openProfileImage(Context context, boolean isPermissionAllow, String noPermissionMessage, PPCallback<String> callback) {
        // When the caller reports no permission, only the message dialog shows, and its button
        // fails the callback with a READ_EXTERNAL_STORAGE permission exception.
        if (!isPermissionAllow) {
            PPDialogUtil.makeConfirmDialog(context, noPermissionMessage, (dialog, which) ->
                    callback.onFail(new PPPermissionException(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE})));
            return;
        }
        // The context must be an Activity, because otherwise the cast throws.
        openForResult((Activity) context, PPProfileImageFragment.class, callback);
    }

    @Override
    public void blockFriend(Context context, PPCallback<Void> callback) {
        new PPFriendBlockDialog(context, callback).show();
    }

    @Override
    public void exportContacts(Context context, PPCallback<Long> callback) {
        openForResult((Activity) context, PPContactPickerFragment.class, callback);
    }

    /**
     * Sends the contacts the picker returned (PPContactPickerFragment).
     */
    public PPWorkTask<Long, PPCallback<Long>> exportContactsFromPicker(Context context, Contacts contacts, PPCallback<Long> callback) {
        return PPFriendApi.requestExportContacts(contacts, callback);
    }

    @Override
    public void checkDeviceContact(Activity activity, PPCallback<Boolean> callback) {
        // Without READ_CONTACTS the call fails at once with a permission exception naming it, and
        // no query runs.
        if (!PPPermissionManager.hasPermission(activity, Manifest.permission.READ_CONTACTS)) {
            callback.onFail(new PPPermissionException(new String[]{Manifest.permission.READ_CONTACTS}));
            return;
        }
        new PPWorkTask<Boolean, PPCallback<Boolean>>(callback) {
            @Override
            protected Boolean doWork() {
                // Reads only the _ID column, and the result is whether at least one phone entry
                // exists. When the provider returns no cursor the result is false.
                try (Cursor cursor = activity.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        new String[]{ContactsContract.CommonDataKinds.Phone._ID}, null, null, null)) {
                    return cursor != null && cursor.getCount() > 0;
                }
            }
        }.start();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void sendInvitation(Activity activity, String phoneNumber, String snsUserSrl, String rewardId, boolean isReview, PPCallback<Void> callback) {
        PPFriendApi.requestInvitation(phoneNumber, snsUserSrl, rewardId, isReview, new PPCallbackWrapped<Void, String>(callback) {
            @Override
            public void onSuccess(String message) {
                // The server's invitation text goes by SMS to the same number with no sent or
                // delivery intents. Success is reported right after the send call, not on
                // delivery.
                SmsManager.getDefault().sendTextMessage(phoneNumber, null, message, null, null);
                onOriginalSuccess(null);
            }
        });
    }

    @Override
    public void shareInvitation(Activity activity, boolean isReview, PPCallback<Void> callback) {
        // With no number, member or reward, the invitation text goes to the system share chooser
        // instead of SMS.
        PPFriendApi.requestInvitation(null, null, null, isReview, new PPCallbackWrapped<Void, String>(callback) {
            @Override
            public void onSuccess(String message) {
                Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, message);
                activity.startActivity(Intent.createChooser(send, activity.getString(R.string.pp_friend_invite)));
                onOriginalSuccess(null);
            }
        });
    }

    @Override
    public void unregisterAnonymous(Activity activity, PPCallback<Boolean> callback) {
        PPAuth auth = PPAuth.Factory.getInstance();
        // Only a logged-in anonymous member passes. Anyone else gets API_ERR_CONDITION and no
        // request is sent.
        if (!auth.isLogin() || auth.getLoginMember().getAnonymousYn() != YN.Y) {
            callback.onFail(new PPApiException(ErrorCode.API_ERR_CONDITION.code, ErrorCode.API_ERR_CONDITION.name()));
            return;
        }
        // After the unregister succeeds, logout receives the same caller callback, so the logout's
        // result is what the caller sees.
        PPLoginApi.requestUnregister(new PPCallbackWrapped<Boolean, Boolean>(callback) {
            @Override
            public void onSuccess(Boolean result) {
                // The account is gone; its session ends with a logout.
                logout(activity, callback);
            }
        });
    }

    /**
     * An account that asked to leave and is still kept: asks whether to withdraw the
     * unregistration; true once the platform withdrew it, a cancel when the user declines.
     */
    public void unregisterConfirm(Activity activity, String secureToken, PPCallback<Boolean> callback) {
        // The positive button withdraws the unregistration using the secure token; any other
        // button fails with PPCancelException.
        PPDialogUtil.makeConfirmWithCancelDialog(activity, "탈퇴를 신청한 계정입니다.\n탈퇴 신청을 취소하시겠습니까?", R.string.pp_btn_confirm, (dialog, which) -> {
            if (which == android.content.DialogInterface.BUTTON_POSITIVE) {
                PPLoginSnsApi.requestUnregisterCancel(secureToken, callback);
            } else {
                callback.onFail(new PPCancelException());
            }
        });
    }
}
