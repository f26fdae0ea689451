package com.brareno.member.internal;

import android.app.Activity;
import android.content.DialogInterface;

import com.brareno.PPLogoutCallback;
import com.brareno.R;
import com.brareno.auth.request.api.model.LoginResult;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.exception.PPCancelException;
import com.brareno.base.util.PPDialogUtil;
import com.brareno.base.task.PPWorkTask;
import com.brareno.member.PPMember;
import com.brareno.member.api.PPLoginApi;
import com.brareno.member.api.PPLoginSnsApi;
import com.brareno.member.helper.PPCiHelper;
import com.brareno.member.helper.PPLoginHelper;
import com.brareno.member.model.PPAccount;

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

    // SNS and global login.

    /**
     * The account signed in to is being unregistered: asks whether to take the unregistration
     * back; true once the platform did. Declining fails with a cancel.
     */
    public void unregisterConfirm(Activity activity, String secureToken, PPCallback<Boolean> callback) {
        PPDialogUtil.makeConfirmWithCancelDialog(activity, "탈퇴 신청한 계정입니다.\n탈퇴를 취소하시겠습니까?", R.string.pp_btn_confirm, (dialog, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                PPLoginSnsApi.requestUnregisterCancel(secureToken, callback);
            } else {
                callback.onFail(new PPCancelException());
            }
        });
    }
}
