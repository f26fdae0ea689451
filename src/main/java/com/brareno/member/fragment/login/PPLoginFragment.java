/*
 * Plain pmang id login. The base class wires the fields and the button, and this class supplies
 * the title, the layout and the login request. It also adds a link that stacks the sign-up screen.
 */
package com.brareno.member.fragment.login;

import android.os.Bundle;
import android.view.View;

import com.brareno.R;
import com.brareno.base.model.PPArguBundle;
import com.brareno.base.task.PPWorkTask;
import com.brareno.member.api.PPLoginApi;

/**
 * Pmang id login; its link opens the sign-up.
 */
public class PPLoginFragment extends PPLoginBaseFragment {

    @Override
    public String getTitle() {
        return getString(R.string.pp_login_pmang);
    }

    @Override
    protected int getContentLayout() {
        return R.layout.pp_frag_login;
    }

    @Override
    protected PPWorkTask<?, ?> getTask() {
        return PPLoginApi.requestLogin(context, editId.getEditValue(), editPw.getEditValue(), ppCallback);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The screens built on this one without the link use another layout.
        View signup = view.findViewById(R.id.pp_tv_signup);
        if (signup != null) {
            // This screen's arguments are passed on through PPArguBundle, so the sign-up screen
            // gets the same prefill id and other arguments.
            signup.setOnClickListener(v -> addContent(PPSignupFragment.class.getName(), new PPArguBundle(requireArguments()).getBundle()));
        }
    }
}
