/*
 * Shows the accounts that have already reached the verification limit and lets the user pick one
 * to log in with. onCreate reads the AuthInfo from the arguments, and onViewCreated leaves the
 * screen if it or its ID list is missing. Otherwise onViewCreated fills a LinearLayout with one
 * row per account. A tap on a row only moves the highlighted index. The login button then branches
 * on that row's provider code: PMANG accounts get a confirm dialog and then the login screen with
 * the email filled in, and other providers get a provider-named guide and then an empty login
 * screen.
 */
package com.brareno.member.fragment.transform;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brareno.PPActivity;
import com.brareno.R;
import com.brareno.base.fragment.PPFragment;
import com.brareno.base.util.PPDialogUtil;
import com.brareno.member.api.model.AuthId;
import com.brareno.member.api.model.AuthInfo;
import com.brareno.member.fragment.login.PPLoginFragment;
import com.brareno.member.fragment.welcome.PPLoginWelcomeFragment;

import java.util.List;

public class PPExceedAccountListFragment extends PPFragment {

    private AuthInfo authInfo;
    /**
     * Index into authInfo.getPmangids(). It starts at 0, so the first account is highlighted and
     * used if the user presses login without tapping a row. Only row clicks change it.
     */
    private int selectedPosition = 0;
    private LinearLayout accountListContainer;

    @NonNull
    @Override
    public String getTitle() {
        return getString(R.string.pp_login_exist);
    }

    @LayoutRes
    @Override
    protected int getContentLayout() {
        return R.layout.pp_frag_exceed_account_list;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and above the typed overload is used, and older versions fall back to the
            // untyped call with a cast. A missing key leaves authInfo null, which onViewCreated
            // handles.
            authInfo = requireArguments().getSerializable("authInfo", AuthInfo.class);
        } else {
            authInfo = (AuthInfo) requireArguments().getSerializable("authInfo");
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // With no AuthInfo or no ID list there is nothing to render, so the screen backs out
        // before any view lookups.
        if (authInfo == null || authInfo.getPmangids() == null) {
            onBackPressed();
            return;
        }

        // The posted runnable rebinds the title bar's previous button to open the welcome screen,
        // the same target isBackPressed uses. The cast requires the host context to be a
        // PPActivity.
        view.post(() -> {
            PPActivity activity = (PPActivity) this.context;
            activity.getBarTitle().setPrevButtonListener(v -> setContent(PPLoginWelcomeFragment.class.getName(), null));
        });

        TextView tvGuide = view.findViewById(R.id.pp_tv_exceed_guide);
        tvGuide.setText(R.string.pp_exceed_account_guide);

        accountListContainer = view.findViewById(R.id.pp_ll_account_list);
        buildAccountList();

        Button btnLogin = view.findViewById(R.id.pp_btn_login);
        btnLogin.setOnClickListener(v -> onLoginClicked());
    }

    private void buildAccountList() {
        List<AuthId> pmangids = authInfo.getPmangids();
        // Clearing the container first means a repeated call does not duplicate rows.
        accountListContainer.removeAllViews();

        for (int i = 0; i < pmangids.size(); i++) {
            AuthId authId = pmangids.get(i);
            // Passing false for attachToRoot lets the row take the container's layout params
            // without being attached yet. It is added at the end of each pass.
            View itemView = getLayoutInflater().inflate(R.layout.pp_item_exceed_account, accountListContainer, false);

            ImageView ivProviderIcon = itemView.findViewById(R.id.pp_iv_provider_icon);
            TextView tvAccountEmail = itemView.findViewById(R.id.pp_tv_account_email);

            ivProviderIcon.setImageResource(getProviderIcon(authId.getSnsCd()));
            tvAccountEmail.setText(authId.getPmangId());

            updateItemSelection(itemView, i == selectedPosition);

            // A final copy of the loop index is needed for the click lambda to capture.
            final int position = i;
            itemView.setOnClickListener(v -> {
                selectedPosition = position;
                refreshSelection();
            });

            accountListContainer.addView(itemView);
        }
    }

    /**
     * Child index i matches list index i because buildAccountList adds exactly one child per
     * account, in list order. For example, tapping the third row sets selectedPosition to 2,
     * highlights child 2 and resets every other child.
     */
    private void refreshSelection() {
        for (int i = 0; i < accountListContainer.getChildCount(); i++) {
            updateItemSelection(accountListContainer.getChildAt(i), i == selectedPosition);
        }
    }

    private void updateItemSelection(View itemView, boolean selected) {
        itemView.setBackgroundResource(selected
                ? R.drawable.pp_bg_account_item_selected
                : R.drawable.pp_bg_account_item_normal);
    }

    private void onLoginClicked() {
        List<AuthId> pmangids = authInfo.getPmangids();
        if (pmangids == null || pmangids.isEmpty()) {
            return;
        }

        // selectedPosition is always 0 or an index taken from a built row, so it is within bounds
        // while the list is non-empty.
        AuthId selectedAuth = pmangids.get(selectedPosition);

        if ("PMANG".equals(selectedAuth.getSnsCd())) {
            navigateToPmangLogin(selectedAuth);
        } else {
            showOAuthGuideAndLogin(selectedAuth);
        }
    }

    /**
     * On confirm, the chosen ID is passed as "prefillEmail" to the login screen.
     */
    private void navigateToPmangLogin(AuthId selectedAuth) {
        // 가이드 문구 먼저 보여주고 확인 시 로그인 이동
        String message = getString(R.string.pp_exceed_pmang_guide, selectedAuth.getPmangId());
        PPDialogUtil.makeConfirmDialog(context, message, (dialog, which) -> {
            Bundle bundle = new Bundle();
            bundle.putString("prefillEmail", selectedAuth.getPmangId());
            addContent(PPLoginFragment.class.getName(), bundle);
        });
    }

    private void showOAuthGuideAndLogin(AuthId selectedAuth) {
        String providerName = getProviderDisplayName(selectedAuth.getSnsCd());
        String message = getString(R.string.pp_exceed_oauth_guide, providerName);

        PPDialogUtil.makeConfirmDialog(context, message, (dialog, which) -> {
            // Non-PMANG accounts go to the login screen with no arguments, so no email is filled
            // in.
            addContent(PPLoginFragment.class.getName(), null);
        });
    }

    /**
     * Maps a provider code to its display name, and codes without a case are shown as they are.
     * For example, "FB" gives "Facebook".
     */
    private String getProviderDisplayName(String snsCd) {
        switch (snsCd) {
            case "GOOGLE": return "Google";
            case "NAVER": return "Naver";
            case "KAKAO": return "Kakao";
            case "FB": return "Facebook";
            case "APPLE": return "Apple";
            default: return snsCd;
        }
    }

    /**
     * Codes without a case, including "KAKAO", get the PMANG icon from the default branch.
     */
    private int getProviderIcon(String snsCd) {
        switch (snsCd) {
            case "PMANG": return R.drawable.pp_ic_exceed_pmang;
            case "GOOGLE": return R.drawable.pp_ic_exceed_google;
            case "NAVER": return R.drawable.pp_ic_exceed_naver;
            case "FB": return R.drawable.pp_ic_exceed_facebook;
            case "APPLE": return R.drawable.pp_ic_exceed_apple;
            default: return R.drawable.pp_ic_exceed_pmang;
        }
    }

    @Override
    public boolean isBackPressed() {
        // Back goes to the welcome screen rather than the previous entry, matching the title bar's
        // previous button.
        setContent(PPLoginWelcomeFragment.class.getName(), null);
        return false;
    }
}
