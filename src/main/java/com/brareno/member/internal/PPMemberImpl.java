package com.brareno.member.internal;

import android.app.Activity;

import com.brareno.PPLogoutCallback;
import com.brareno.auth.request.api.model.LoginResult;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.task.PPWorkTask;
import com.brareno.member.PPMember;
import com.brareno.member.api.PPLoginApi;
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
}
