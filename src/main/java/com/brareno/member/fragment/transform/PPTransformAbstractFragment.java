/*
 * Base for login screens reached when verified accounts exceed a limit. It reuses
 * PPLoginFragment's login form with its own layout. It reads the AuthInfo argument in onCreate, so
 * subclasses and setLastLoginId can use it. It adds a password-reset link that carries the typed
 * ID. It fills the ID field's dropdown with only the PMANG-type IDs from that AuthInfo.
 */
package com.brareno.member.fragment.transform;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brareno.R;
import com.brareno.base.model.PPArguBundle;
import com.brareno.member.api.model.AuthId;
import com.brareno.member.api.model.AuthInfo;
import com.brareno.member.fragment.PPPasswordResetFragment;
import com.brareno.member.fragment.login.PPLoginFragment;

public abstract class PPTransformAbstractFragment  extends PPLoginFragment {

    /**
     * Read from the "authInfo" argument in onCreate and used by setLastLoginId. It is null if the
     * key is absent.
     */
    protected AuthInfo authInfo;

    @LayoutRes
    @Override
    protected int getContentLayout() {
        return R.layout.pp_frag_login_approve_exceeded;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) {
            authInfo = requireArguments().getSerializable("authInfo", AuthInfo.class);
        } else {
            authInfo = (AuthInfo)requireArguments().getSerializable("authInfo");
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The field's text is read when the link is clicked, not when the view is created. It is
        // sent under "prefillEmail" along with a copy of this screen's arguments.
        view.findViewById(R.id.pp_tv_reset_pw).setOnClickListener(v -> addContent(PPPasswordResetFragment.class.getName(),
                new PPArguBundle(requireArguments()).putString("prefillEmail", editId.getEditValue()).getBundle()));

    }

    @Override
    protected void setLastLoginId() {

        // Without any IDs the method does nothing, leaving the base field's state unchanged.
        if( authInfo.getPmangids() != null && !authInfo.getPmangids().isEmpty() ) {

            editId.getIconArrow().setVisibility(View.VISIBLE);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.pp_row_dropdown);
            editId.getAutoCompleteTextView().setAdapter(adapter);
            for (AuthId pmangid : authInfo.getPmangids()) {
                // Only PMANG-provider IDs are offered, so a list holding one PMANG and two GOOGLE
                // entries yields one suggestion.
                if( "PMANG".equals(pmangid.getSnsCd()) )
                    adapter.add(pmangid.getPmangId());
            }
            // A threshold of 100 characters keeps typing from opening the suggestions, so the list
            // appears only when shown explicitly.
            editId.getAutoCompleteTextView().setThreshold(100);

            if (false == adapter.isEmpty()) {
                // The dropdown is opened in a later main-thread message, not inside this call, and
                // only when at least one PMANG ID was added.
                new Handler(Looper.getMainLooper()).post(() -> editId.getAutoCompleteTextView().showDropDown());
            }
        }

    }

}
