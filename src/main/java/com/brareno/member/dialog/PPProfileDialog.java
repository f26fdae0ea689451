/*
 * Sets one profile item and reports the value the platform saved. onCreate picks the layout by
 * type: NICKNAME shows a text field, and any other type shows a male/female choice that saves "M"
 * or "F". save sends the item through PPMemberApi.requestProfileUpdate inside a PPCallbackDialog.
 * Success dismisses the dialog and passes on the platform's map. Failure shows an error and leaves
 * the dialog open, so the member can try again.
 */
package com.brareno.member.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.widget.EditText;

import com.brareno.R;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.dialog.PPCallbackDialog;
import com.brareno.base.exception.PPCancelException;
import com.brareno.base.exception.PPException;
import com.brareno.member.api.PPMemberApi;
import com.brareno.network.PPNetworkError;

import java.util.Map;

/**
 * Edits one item of the member's profile: "nickname" (typed in) or "gender" (male or female
 * picked). The callback gets the item with its new value once the platform saved it, or a cancel
 * when the dialog is closed without saving.
 */
public class PPProfileDialog extends Dialog {
    public static final String NICKNAME = "nickname";
    public static final String GENDER = "gender";

    private final String type;
    private final PPCallback<Map<String, String>> callback;

    public PPProfileDialog(Context context, String type, PPCallback<Map<String, String>> callback) {
        super(context);
        this.type = type;
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Only a cancel (back key or touch outside) fails the callback; the dismiss after a
        // successful save does not trigger it.
        setOnCancelListener(d -> callback.onFail(new PPCancelException()));
        // Every type other than NICKNAME gets the gender layout, not only GENDER.
        if (NICKNAME.equals(type)) {
            setContentView(R.layout.pp_dialog_nickname);
            EditText editNickname = findViewById(R.id.pp_edit_nickname);
            findViewById(R.id.pp_btn_confirm).setOnClickListener(v -> {
                // The text is trimmed before it is checked and sent, so "  ab " is saved as "ab"
                // and blank input sends nothing.
                if (!TextUtils.isEmpty(editNickname.getText().toString().trim())) {
                    save(editNickname.getText().toString().trim());
                }
            });
        } else {
            setContentView(R.layout.pp_dialog_gender);
            findViewById(R.id.pp_ll_male).setOnClickListener(v -> save("M"));
            findViewById(R.id.pp_ll_female).setOnClickListener(v -> save("F"));
        }
    }

    private void save(String value) {
        PPCallbackDialog<Map<String, String>> dialog = new PPCallbackDialog<Map<String, String>>(getContext(), null) {
            @Override
            public void onSuccess(Map<String, String> profile) {
                // The dialog is dismissed before the callback runs, so the caller sees it closed.
                dismiss();
                callback.onSuccess(profile);
            }

            @Override
            public void onFail(PPException e) {
                PPNetworkError.showErrorDialog(getContext(), e);
            }
        };
        // type is sent as the item key and also decides which layout was shown.
        dialog.setTask(PPMemberApi.requestProfileUpdate(type, value, dialog));
    }
}
