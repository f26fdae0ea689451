package com.brareno.member.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brareno.R;
import com.brareno.auth.request.api.model.LoginResult;
import com.brareno.base.fragment.PPTaskFragment;
import com.brareno.base.task.PPWorkTask;
import com.brareno.member.api.PPLoginSnsApi;
import com.brareno.network.api.model.YN;

/**
 * The SNS account the member signs in to, while a guest is logged in on this device: confirming
 * logs in to the account and merges the guest (its game data in "mergeApps") into it. Arguments:
 * snsMerge, accountSrl, nickname, authCode, mergeApps.
 */
public class PPMergeConfirmFragment extends PPTaskFragment<LoginResult> {

    @Override
    public String getTitle() {
        return getString(R.string.pp_merge_confirm);
    }

    @Override
    protected int getContentLayout() {
        return R.layout.pp_frag_member_merge_confirm;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView guide = view.findViewById(R.id.pp_tv_merge_confirm1);
        guide.setText(getString(R.string.pp_merge_confirm_guide1, requireArguments().getString("nickname"), requireArguments().getString("mergeApps")));
        view.findViewById(R.id.pp_btn_confirm).setOnClickListener(v -> onTaskLoad());
    }

    @Override
    protected PPWorkTask<?, ?> getTask() {
        return PPLoginSnsApi.requestLoginByAuthCode(YN.Y, requireArguments().getString("authCode"), requireArguments().getString("accountSrl"), ppCallback);
    }
}
