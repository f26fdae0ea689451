/*
 * Builds AlertDialogs from resource ids and a message, shows each at once and returns it, so the
 * caller can dismiss or change it. The makeConfirmWithCancelDialog overloads all end in the
 * seven-argument form. They fill in 0 for no title or for the default negative text, and
 * NO_GRAVITY to leave the message's alignment as it is.
 */
package com.brareno.base.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.TextView;

import com.brareno.R;

/**
 * Shows the SDK's message dialogs and returns them.
 */
public class PPDialogUtil {
    private PPDialogUtil() {}

    public static Dialog makeConfirmDialog(Context context, String message) {
        // A null listener still shows the confirm button; clicking it only closes the dialog.
        return makeConfirmDialog(context, message, null);
    }

    public static Dialog makeConfirmDialog(Context context, String message, DialogInterface.OnClickListener listener) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(R.string.pp_btn_confirm, listener)
                .create();
        dialog.show();
        return dialog;
    }

    public static Dialog makeConfirmWithCancelDialog(Context context, String message, int positiveText, DialogInterface.OnClickListener listener) {
        // Goes through the five-argument form with title 0, so the dialog has no title and the
        // default cancel text.
        return makeConfirmWithCancelDialog(context, 0, message, positiveText, listener);
    }

    public static Dialog makeConfirmWithCancelDialog(Context context, String message, int positiveText, int negativeText, DialogInterface.OnClickListener listener) {
        return makeConfirmWithCancelDialog(context, 0, message, Gravity.NO_GRAVITY, positiveText, negativeText, listener);
    }

    public static Dialog makeConfirmWithCancelDialog(Context context, int title, String message, int positiveText, DialogInterface.OnClickListener listener) {
        return makeConfirmWithCancelDialog(context, title, message, Gravity.NO_GRAVITY, positiveText, 0, listener);
    }

    /**
     * A title or negative text of 0 means none given: no title, and the cancel text. The listener
     * gets BUTTON_POSITIVE or BUTTON_NEGATIVE.
     */
    public static Dialog makeConfirmWithCancelDialog(Context context, int title, String message, int gravity, int positiveText, int negativeText, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(positiveText, listener)
                .setNegativeButton(negativeText != 0 ? negativeText : R.string.pp_btn_cancel, listener);
        if (title != 0) {
            builder.setTitle(title);
        }
        AlertDialog dialog = builder.create();
        dialog.show();
        // The message view is looked up after show, when the dialog's layout exists.
        TextView messageView = dialog.findViewById(android.R.id.message);
        if (messageView != null && gravity != Gravity.NO_GRAVITY) {
            messageView.setGravity(gravity);
        }
        return dialog;
    }

    public static void disableBackKey(Dialog dialog) {
        // Returning true for the back key consumes it, so back does not close the dialog; other
        // keys go on as usual.
        dialog.setOnKeyListener((d, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK);
    }
}
