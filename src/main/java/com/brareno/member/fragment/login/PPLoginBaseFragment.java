package com.brareno.member.fragment.login;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;

import com.brareno.R;
import com.brareno.auth.PPAuth;
import com.brareno.auth.internal.PPAuthImpl;
import com.brareno.auth.request.api.model.LoginResult;
import com.brareno.base.fragment.PPTaskFragment;
import com.brareno.base.util.PPDialogUtil;
import com.brareno.member.widget.PPEditDropItem;
import com.brareno.member.widget.PPEditItem;

import java.util.List;

/**
 * Base of the screens that end in a login: the id field (with a drop-down of ids), the password
 * field and the button that runs the task once the fields pass their check. The task's LoginResult
 * is the screen's result.
 */
public abstract class PPLoginBaseFragment extends PPTaskFragment<LoginResult> {

    protected PPEditDropItem editId;
    protected PPEditItem editPw;
    protected Button btnLogin;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        editId = view.findViewById(R.id.pp_edit_id);
        editPw = view.findViewById(R.id.pp_edit_pass);
        btnLogin = view.findViewById(R.id.pp_btn_login);

        editPw.getEdit().setTransformationMethod(new PasswordTransformationMethod());
        setLastLoginId();

        // An id chosen on the screen before (e.g. the account list) is filled in.
        String prefill = requireArguments().getString("prefillEmail");
        if (!TextUtils.isEmpty(prefill)) {
            editId.getAutoCompleteTextView().setText(prefill, false);
        }

        btnLogin.setOnClickListener(v -> {
            if (checkEditTextField()) {
                onTaskLoad();
            }
        });
    }

    /**
     * Both fields must be filled; the first empty one is reported.
     */
    protected boolean checkEditTextField() {
        if (TextUtils.isEmpty(editId.getEditValue())) {
            PPDialogUtil.makeConfirmDialog(context, getString(R.string.pp_login_blank_email));
            return false;
        } else if (TextUtils.isEmpty(editPw.getEditValue())) {
            editPw.requestFocus();
            PPDialogUtil.makeConfirmDialog(context, getString(R.string.pp_login_blank_password));
            return false;
        }
        return true;
    }

    /**
     * Offers the pmang ids logged in before on this device, the latest one filled in.
     */
    protected void setLastLoginId() {
        List<String> ids = ((PPAuthImpl) PPAuth.Factory.getInstance()).getLastLoginIds();
        if (ids.isEmpty()) {
            return;
        }
        editId.getIconArrow().setVisibility(View.VISIBLE);
        editId.getAutoCompleteTextView().setAdapter(new ArrayAdapter<>(context, R.layout.pp_row_dropdown, ids));
        editId.getAutoCompleteTextView().setText(ids.get(ids.size() - 1), false);
    }
}
