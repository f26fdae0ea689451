package com.brareno.member.fragment.login;

import android.os.Bundle;
import android.view.View;

import com.brareno.R;
import com.brareno.auth.request.api.model.LoginResult;
import com.brareno.base.callback.PPCallbackWrapped;
import com.brareno.base.task.PPWorkTask;
import com.brareno.member.api.PPLoginApi;
import com.brareno.member.api.PPLoginSnsApi;

/**
 * The SNS user's e-mail is already the id ("userId") of an account: the member logs in to it with
 * its password, and the provider's sign-in is then added to that account. Arguments: provider,
 * providerClientId, accountSrl, userId, accessToken, refreshToken, offline.
 */
public class PPLoginSnsDupFragment extends PPLoginBaseFragment {

    @Override
    public String getTitle() {
        return getString(R.string.pp_member_login);
    }

    @Override
    protected int getContentLayout() {
        return R.layout.pp_frag_login;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        editId.getAutoCompleteTextView().setText(requireArguments().getString("userId"), false);
        editId.setEnabled(false);
        view.findViewById(R.id.pp_tv_signup).setVisibility(View.GONE);
    }

    @Override
    protected PPWorkTask<?, ?> getTask() {
        Bundle args = requireArguments();
        return PPLoginApi.requestLogin(context, editId.getEditValue(), editPw.getEditValue(), new PPCallbackWrapped<LoginResult, LoginResult>(ppCallback) {
            @Override
            public void onSuccess(LoginResult result) {
                PPLoginSnsApi.requestRegisterBySSO(args.getString("provider"), args.getString("providerClientId"), args.getString("accessToken"),
                        args.getString("refreshToken"), args.getString("offline"), ppCallback);
            }
        });
    }
}
