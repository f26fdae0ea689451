package com.brareno.member.fragment.login;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.brareno.R;
import com.brareno.auth.fragment.PPPersonCertFragment;
import com.brareno.base.fragment.PPFragment;
import com.brareno.base.model.PPArguBundle;
import com.brareno.base.util.PPDialogUtil;

/**
 * The login's welcome screen (welcome.PPLoginWelcomeFragment's screen, without the outside
 * provider buttons): the pmang button opens the login; back asks before exiting the app. Opened
 * with a "certState" ("reg" or "cert") it starts on the certification, which comes back here when
 * the member leaves it to log in with another id.
 */
public class PPWelcomeFragment extends PPFragment {

    @Override
    public String getTitle() {
        return getString(R.string.pp_welcome_pmang);
    }

    @Override
    protected int getContentLayout() {
        return R.layout.pp_frag_welcome;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView loginGuide = view.findViewById(R.id.pp_tv_login_guide);
        loginGuide.setText(R.string.pp_login_welcome_guide);

        view.findViewById(R.id.pp_btn_pmang).setOnClickListener(v -> addContent(PPLoginFragment.class.getName(), null));

        String certState = requireArguments().getString("certState");
        if (savedInstanceState == null && !TextUtils.isEmpty(certState)) {
            addContent(PPPersonCertFragment.class.getName(), new PPArguBundle().putString("state", certState)
                    .putBoolean("certIsMust", requireArguments().getBoolean("certIsMust")).getBundle());
        }
    }

    @Override
    public boolean isBackPressed() {
        PPDialogUtil.makeConfirmWithCancelDialog(context, getString(R.string.pp_app_exit_message), R.string.pp_btn_exit, (dialog, which) -> {
            // Only the positive button acts: appKill is set on the activity's intent before
            // onFail runs.
            if (DialogInterface.BUTTON_POSITIVE == which) {
                requireActivity().getIntent().putExtra("appKill", true);
                onFail(null);
            }
        });
        return false;
    }
}
