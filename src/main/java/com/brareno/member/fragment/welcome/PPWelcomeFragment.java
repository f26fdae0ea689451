/*
 * Shared base for the welcome screens. It supplies the welcome layout and wires the Facebook,
 * Google and Naver buttons to one SNS login helper, and a successful SNS login ends the screen
 * with its result. The main account button is first bound to the fragment itself, and subclasses
 * rebind it after calling this onViewCreated.
 */
package com.brareno.member.fragment.welcome;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.brareno.base.callback.PPCallback;
import com.brareno.base.fragment.PPFragment;
import com.brareno.auth.request.api.model.LoginResult;
import com.brareno.member.helper.PPSnsLoginHelper;
import com.brareno.sns.model.SnsProvider;
import com.brareno.ui.R;

public abstract class PPWelcomeFragment extends PPFragment {
    /**
     * Built in onCreate from the host activity, before onViewCreated sets up the button listeners
     * that use it.
     */
    private PPSnsLoginHelper snsLoginHelper;

    /**
     * One callback is shared by all three providers: a successful login returns RESULT_OK with the
     * LoginResult under "value" and closes the screen.
     */
    private PPCallback<LoginResult> snsLoginCallback = new PPCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult result) {
            setResult(Activity.RESULT_OK, new Intent().putExtra("value", result));
            finish();
        }
    };

    @Override
    public int getContentLayout() {
        return R.layout.pp_frag_welcome;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        snsLoginHelper = new PPSnsLoginHelper(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Passing this requires the fragment to be a View.OnClickListener; both subclasses
        // overwrite this binding.
        view.findViewById(R.id.pp_btn_pmang).setOnClickListener(this);

        view.findViewById(R.id.pp_btn_facebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snsLoginHelper.loginBySns(SnsProvider.FACEBOOK, snsLoginCallback);
            }
        });

        view.findViewById(R.id.pp_btn_google).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snsLoginHelper.loginBySns(SnsProvider.GOOGLE, snsLoginCallback);
            }
        });

        view.findViewById(R.id.pp_btn_naver).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snsLoginHelper.loginBySns(SnsProvider.NAVER, snsLoginCallback);
            }
        });
    }
}
