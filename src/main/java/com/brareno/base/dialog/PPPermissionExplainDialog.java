/*
 * Dialog that names the permissions still denied and lets the user choose between exiting and
 * opening settings. Each button records its choice in isSuccess and then dismisses. onDismiss
 * turns that flag into onSuccess(null) or into onFail with a PPPermissionException listing the
 * denied permissions.
 */
package com.brareno.base.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.brareno.R;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.exception.PPPermissionException;
import com.brareno.base.manager.PPPermissionManager;
import com.brareno.base.util.PPDialogUtil;

import java.util.List;

public class PPPermissionExplainDialog extends Dialog implements DialogInterface.OnDismissListener {

    private final List<String> deniedPermissions;
    private final PPCallback<Void> callback;

    /**
     * Starts false, so any dismiss not caused by the settings button is reported as a failure.
     */
    private boolean isSuccess;

    public PPPermissionExplainDialog(Context context, List<String> deniedPermissions, PPCallback<Void> callback) {
        super(context);

        this.deniedPermissions = deniedPermissions;
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.pp_dialog_permission_setting);
        // The back key is disabled and outside taps are ignored, so the two buttons are the only
        // way to close the dialog.
        PPDialogUtil.disableBackKey(this);
        setCanceledOnTouchOutside(false);

        onInitUI();
        onInitListener();
    }

    private void onInitUI() {
        TextView tvPermission = findViewById(R.id.pp_tv_permission);
        // PPPermissionManager.converterGroup turns the denied permission list into the single
        // display string.
        tvPermission.setText(PPPermissionManager.converterGroup(getContext(), deniedPermissions));
    }

    private void onInitListener() {
        setOnDismissListener(this);
        findViewById(R.id.pp_btn_exit).setOnClickListener(v -> {
            isSuccess = false;
            dismiss();
        });
        findViewById(R.id.pp_btn_setting).setOnClickListener(v -> {
            isSuccess = true;
            dismiss();
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The flag must be set before dismiss(), because this listener runs from inside that
        // dismiss.
        if (isSuccess) {
            callback.onSuccess(null);
        } else {
            callback.onFail(new PPPermissionException(deniedPermissions));
        }
    }
}
