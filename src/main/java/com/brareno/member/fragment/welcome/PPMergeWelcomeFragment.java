/*
 * Welcome screen for merging a login into a main account id. Tapping the main button fetches the
 * member's auth info through a callback wrapped in a PPCallbackDialog. If adult authentication is
 * required, the member goes through person certification and the fetch is repeated. Otherwise the
 * result chooses between the merge screen, when candidate ids exist, and the plain login screen.
 */
package com.brareno.member.fragment.welcome;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brareno.auth.PPAuth;
import com.brareno.auth.internal.PPAuthImpl;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.dialog.PPCallbackDialog;
import com.brareno.base.model.PPArguBundle;
import com.brareno.member.api.PPAuthApi;
import com.brareno.member.api.model.AuthInfo;
import com.brareno.member.fragment.login.PPLoginFragment;
import com.brareno.member.fragment.login.PPLoginMergeFragment;
import com.brareno.ui.R;

public class PPMergeWelcomeFragment extends PPWelcomeFragment {
    @Override
    public String getTitle() {
        return getString(R.string.pp_welcome_pmang_merge);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView loginGuide = view.findViewById(R.id.pp_tv_login_guide);
        loginGuide.setText(R.string.pp_login_welcome_merge_guide);

        view.findViewById(R.id.pp_btn_pmang).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginProcess();
            }
        });
    }

    /**
     * Each successful certification calls this method again, so the fetch repeats until the
     * returned AuthInfo no longer requires adult authentication.
     */
    private void loginProcess() {
        PPCallbackDialog<AuthInfo> authInfoCallback =
                new PPCallbackDialog<AuthInfo>(getActivity(), new PPCallback<AuthInfo>() {
                    @Override
                    public void onSuccess(AuthInfo result) {
                        // The return below skips the screen choice for this result; the choice is
                        // made on the retried result instead.
                        if (result.isRequireAdultAuth()) {
                            ((PPAuthImpl) PPAuth.Factory.getInstance()).openPersonCert(getActivity(), "pmangid", null, null, false, new PPCallback<Void>() {
                                @Override
                                public void onSuccess(Void result) {
                                    // 실명 확인 후 다시 시도
                                    loginProcess();
                                }
                            });
                            return;
                        }

                        // A null list and an empty list are treated alike and both lead to the
                        // ordinary login screen, while a non-empty list sends the whole AuthInfo
                        // to the merge screen under "authInfo".
                        if (result.getPmangidList() != null && !result.getPmangidList().isEmpty()) {
                            addContent(PPLoginMergeFragment.class.getName(), new PPArguBundle().putSerializable("authInfo", result).getBundle());
                        } else {
                            addContent(PPLoginFragment.class.getName(), null);
                        }
                    }
                });

        // The task returned by the API is attached to the same dialog object that was passed in as
        // the request's callback.
        authInfoCallback.setTask(PPAuthApi.requestMemberAuthInfo(authInfoCallback));
    }

    @Override
    public boolean isCloseButtonVisible() {
        return true;
    }

    /**
     * Returns true here, whereas the login welcome screen shows an exit dialog and returns false.
     */
    @Override
    public boolean isBackPressed() {
        return true;
    }
}
