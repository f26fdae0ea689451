/*
 * Welcome screen for the login flow. It reuses the base welcome layout and SNS buttons, swaps in
 * its own guide text, and sends the main account button to the id/password login screen. When its
 * arguments carry a certState, it opens straight onto person certification. Backing out asks
 * whether to exit the app.
 */
package com.brareno.member.fragment.welcome;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.brareno.auth.fragment.PPPersonCertFragment;
import com.brareno.base.model.PPArguBundle;
import com.brareno.base.util.PPDialogUtil;
import com.brareno.member.fragment.login.PPLoginFragment;
import com.brareno.ui.R;

public class PPLoginWelcomeFragment extends PPWelcomeFragment {
    @Override
    public String getTitle() {
        return getString(R.string.pp_welcome_pmang);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView loginGuide = view.findViewById(R.id.pp_tv_login_guide);
        loginGuide.setText(R.string.pp_login_welcome_guide);

        // This is set after super.onViewCreated, so it replaces the listener the base class
        // attached to the same button.
        view.findViewById(R.id.pp_btn_pmang).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addContent(PPLoginFragment.class.getName(), null);
            }
        });

        // Opened for a certification ("certState" reg or cert), it starts on it; the member comes
        // back here to log in with another id.
        String certState = requireArguments().getString("certState");
        // The null check pushes the certification screen only on first creation, so recreating the
        // fragment from saved state doesn't add it a second time.
        if (savedInstanceState == null && !TextUtils.isEmpty(certState)) {
            addContent(PPPersonCertFragment.class.getName(), new PPArguBundle().putString("state", certState)
                    .putBoolean("certIsMust", requireArguments().getBoolean("certIsMust")).getBundle());
        }
    }

    @Override
    public boolean isBackPressed() {
        // Exit happens only on the positive button, which flags "appKill" on the hosting
        // activity's intent and then reports failure with no result; the method itself returns
        // false, while the merge welcome screen returns true.
        PPDialogUtil.makeConfirmWithCancelDialog(context, getString(R.string.pp_app_exit_message), R.string.pp_btn_exit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (DialogInterface.BUTTON_POSITIVE == which) {
                    getActivity().getIntent().putExtra("appKill", true);
                    onFail(null);
                }
            }
        });
        return false;
    }

}
