/*
 * Reuses the login base's id and password fields and adds a confirmation field and a terms
 * checkbox. It replaces the button's handler: the fields are checked, the sign-up request runs
 * behind a callback dialog, and only after that succeeds does onTaskLoad run the base login task
 * with the same id and password. A sign-up failure shows the member error dialog and leaves the
 * screen open. The base's drop-down of earlier ids is switched off.
 */
package com.brareno.member.fragment.login;

import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;

import com.brareno.R;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.dialog.PPCallbackDialog;
import com.brareno.base.exception.PPException;
import com.brareno.base.task.PPWorkTask;
import com.brareno.base.util.PPDialogUtil;
import com.brareno.member.PPMemberError;
import com.brareno.member.api.PPLoginApi;
import com.brareno.member.api.model.MemberAttribute;
import com.brareno.member.util.PPValidatorUtil;
import com.brareno.member.widget.PPEditItem;

/**
 * Makes a pmang id (a logged-in guest becomes it), then logs in with it.
 */
public class PPSignupFragment extends PPLoginBaseFragment {

    private PPEditItem editPwConfirm;
    private CheckBox cbPmang;

    @Override
    public String getTitle() {
        return getString(R.string.pp_signup);
    }

    @Override
    protected int getContentLayout() {
        return R.layout.pp_frag_signup;
    }

    @Override
    protected PPWorkTask<?, ?> getTask() {
        // Runs once the sign-up succeeded.
        return PPLoginApi.requestLogin(context, editId.getEditValue(), editPw.getEditValue(), ppCallback);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        editPwConfirm = view.findViewById(R.id.pp_edit_pass_confirm);
        editPwConfirm.getEdit().setTransformationMethod(new PasswordTransformationMethod());
        cbPmang = view.findViewById(R.id.pp_cb_pmang);

        // This listener replaces the one the base set in super.onViewCreated, so the button signs
        // up first instead of logging in directly.
        btnLogin.setOnClickListener(v -> {
            if (checkEditTextField()) {
                signup();
            }
        });
    }

    /**
     * Checks in order: id format, password format, confirmation, the pmang terms; the first
     * failure is reported.
     */
    @Override
    protected boolean checkEditTextField() {
        String message = null;
        // The base's blank checks are not called here; these format checks take their place, and
        // the id must pass the e-mail rule.
        if (!PPValidatorUtil.isValidMemberAttrFormat(MemberAttribute.EMAIL, editId.getEditValue())) {
            message = getString(R.string.pp_signup_email_wrong);
        } else if (!PPValidatorUtil.isValidMemberAttrFormat(MemberAttribute.PASSWORD, editPw.getEditValue())) {
            message = getString(R.string.pp_signup_pass_wrong_detail);
        } else if (!editPw.getEditValue().equals(editPwConfirm.getEditValue())) {
            message = getString(R.string.pp_signup_pass_wrong);
        } else if (!cbPmang.isChecked()) {
            message = getString(R.string.pp_pmang_eula_not_check_msg);
        }
        if (message != null) {
            PPDialogUtil.makeConfirmDialog(context, message);
        }
        // Returns true only when no check set a message, so the dialog and the false return always
        // come together.
        return message == null;
    }

    @Override
    protected void setLastLoginId() {
        // A new id: nothing to offer.
    }

    private void signup() {
        PPCallbackDialog<Boolean> dialog = new PPCallbackDialog<>(context, new PPCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                // The account now exists, so the base task logs in with it and its LoginResult
                // becomes the screen's result.
                onTaskLoad();
            }

            @Override
            public void onFail(PPException e) {
                PPMemberError.showErrorDialog(context, e);
            }
        });
        // The task is handed to the dialog that is also its callback. That dialog forwards to the
        // PPCallback built above.
        dialog.setTask(PPLoginApi.requestSignup(context, editId.getEditValue(), editPw.getEditValue(), dialog));
    }
}
