/*
 * Full-screen guide dialog that explains the permissions the app needs, with the app name filled
 * into its title and bottom text. It shows the contacts, phone and storage rows only when the
 * grouped permission text contains the matching label. Its single allow button dismisses the
 * dialog and then calls onComplete on the callback. onCreate also adjusts the window for display
 * cutouts and hides the navigation bar, choosing the API by SDK level.
 */
package com.brareno.base.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.view.WindowInsetsCompat;

import com.brareno.R;
import com.brareno.app.PPApp;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.manager.PPPermissionManager;
import com.brareno.base.util.PPDialogUtil;

import java.util.List;

public class PPPermissionGuideDialog extends Dialog {
    private final Context context;
    private final List<String> deniedPermissions;
    private final PPCallback<Void> callback;

    public PPPermissionGuideDialog(Context context, List<String> deniedPermissions, PPCallback<Void> callback) {
        // Theme_Black_NoTitleBar_Fullscreen is passed to the Dialog constructor, so the dialog
        // window is full screen and has no title bar.
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        this.context = context;
        this.deniedPermissions = deniedPermissions;
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On API 28 and up, the window first lays out into short-edge cutouts, and
        // FLAG_LAYOUT_NO_LIMITS lets it extend past the screen decor. The cutout mode is set again
        // by orientation at the end of onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (getWindow() != null) {
                WindowManager.LayoutParams params = getWindow().getAttributes();
                params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            }
        }

        setContentView(R.layout.pp_dialog_permission_guide);
        PPDialogUtil.disableBackKey(this);
        setCanceledOnTouchOutside(false);

        onInitUI();
        onInitListener();

        Window window = getWindow();
        if (window != null) {
            // API 30 and up hides the navigation bar through WindowInsetsController. Older
            // versions set SYSTEM_UI_FLAG_HIDE_NAVIGATION on the decor view instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowInsetsController controller = getWindow().getInsetsController();
                if (controller != null) {
                    controller.hide(WindowInsetsCompat.Type.navigationBars());
                }
            } else {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (getWindow() != null) {
                // In portrait the window is kept out of the cutout area, and in landscape it lays
                // out into short-edge cutouts. For example, a device held sideways gets
                // SHORT_EDGES.
                if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    WindowManager.LayoutParams params = getWindow().getAttributes();
                    params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
                } else {
                    WindowManager.LayoutParams params = getWindow().getAttributes();
                    params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                }
            }
        }
    }

    private void onInitUI() {
        String appName = PPApp.getAppName();
        ((TextView) findViewById(R.id.pp_tv_title_detail)).setText(context.getString(R.string.pp_permission_guide_title_detail, appName));
        ((TextView) findViewById(R.id.pp_tv_bottom_detail)).setText(context.getString(R.string.pp_permission_guide_bottom_detail, appName));

        // Row visibility comes from a substring search on the localized grouped text, so a row
        // appears only if converterGroup's output contains that exact label string. The code only
        // makes rows visible and never hides them.
        String permissionString = PPPermissionManager.converterGroup(getContext(), deniedPermissions);

        if (permissionString.contains(context.getString(R.string.pp_permission_contacts))) {
            findViewById(R.id.pp_contact).setVisibility(View.VISIBLE);
        }

        if (permissionString.contains(context.getString(R.string.pp_permission_phone))) {
            findViewById(R.id.pp_call).setVisibility(View.VISIBLE);
        }

        if (permissionString.contains(context.getString(R.string.pp_permission_storage))) {
            findViewById(R.id.pp_storage).setVisibility(View.VISIBLE);
        }
    }

    private void onInitListener() {
        findViewById(R.id.pp_btn_allow).setOnClickListener(v -> onComplete());
    }

    /**
     * The dialog is dismissed before the callback is notified. The callback always gets
     * onComplete, never onSuccess or onFail, whatever permissions were granted.
     */
    private void onComplete() {
        dismiss();
        callback.onComplete();
    }
}
