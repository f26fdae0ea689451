/*
 * Changes the member's phone number in two requests. sendCode asks the platform to SMS a code to
 * the typed number and, once that succeeds, reveals the code entry. confirm then sends the number
 * and the code, and on success dismisses the dialog and hands the registered number to the
 * callback. Empty input in either step shows a guide instead of making a request. Failures show an
 * error and keep the dialog open for another try.
 */
package com.brareno.member.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.brareno.R;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.dialog.PPCallbackDialog;
import com.brareno.base.exception.PPException;
import com.brareno.base.util.PPDialogUtil;
import com.brareno.member.api.PPMemberApi;
import com.brareno.network.PPNetworkError;

/**
 * Changes the member's phone number: the new number gets an authentication code by SMS, the code
 * entered registers the number. The callback gets the registered number; the dialog then closes.
 */
public class PPProfilePhoneDialog extends Dialog {
    private final PPCallback<String> callback;
    /**
     * Both fields are set in onCreate and read by sendCode and confirm, so neither handler may run
     * before onCreate.
     */
    private EditText editPhone, editCode;

    public PPProfilePhoneDialog(Context context, PPCallback<String> callback) {
        super(context);
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.pp_dialog_phone);
        editPhone = findViewById(R.id.pp_edit_phone);
        editCode = findViewById(R.id.pp_edit_code);
        findViewById(R.id.pp_btn_send).setOnClickListener(v -> sendCode());
        findViewById(R.id.pp_btn_confirm).setOnClickListener(v -> confirm());
    }

    private void sendCode() {
        String phoneNumber = editPhone.getText().toString().trim();
        // The number is checked after trimming, so whitespace-only input counts as empty.
        if (TextUtils.isEmpty(phoneNumber)) {
            PPDialogUtil.makeConfirmDialog(getContext(), getContext().getString(R.string.pp_phone_change_guide));
            return;
        }
        PPCallbackDialog<Boolean> dialog = new PPCallbackDialog<Boolean>(getContext(), null) {
            @Override
            public void onSuccess(Boolean sent) {
                // The code section is shown only after the platform accepted the number, and
                // sending again leaves it visible.
                findViewById(R.id.pp_ll_code).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.pp_tv_code_guide)).setText(R.string.pp_phone_auth_code_guide);
            }

            @Override
            public void onFail(PPException e) {
                PPNetworkError.showErrorDialog(getContext(), e);
            }
        };
        dialog.setTask(PPMemberApi.requestPhoneAuthCode(phoneNumber, dialog));
    }

    private void confirm() {
        String code = editCode.getText().toString().trim();
        // An empty code gets its own guide message, and no request is sent.
        if (TextUtils.isEmpty(code)) {
            PPDialogUtil.makeConfirmDialog(getContext(), getContext().getString(R.string.pp_phone_auth_code_insert));
            return;
        }
        PPCallbackDialog<String> dialog = new PPCallbackDialog<String>(getContext(), null) {
            @Override
            public void onSuccess(String phoneNumber) {
                dismiss();
                callback.onSuccess(phoneNumber);
            }

            @Override
            public void onFail(PPException e) {
                PPNetworkError.showErrorDialog(getContext(), e);
            }
        };
        // The number is read again from the field when confirming, trimmed as in sendCode, and is
        // sent together with the entered code.
        dialog.setTask(PPMemberApi.requestPhoneUpdate(editPhone.getText().toString().trim(), code, dialog));
    }
}
