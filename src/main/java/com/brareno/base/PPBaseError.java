package com.brareno.base;

import android.app.Dialog;
import android.content.Context;

import com.brareno.base.callback.PPCallback;
import com.brareno.base.exception.PPException;
import com.brareno.base.util.PPDialogUtil;
import com.brareno.network.PPNetworkError;
import com.brareno.network.exception.PPApiException;

/**
 * Error dialogs: the callback fails with the exception once the user closes the dialog.
 */
public class PPBaseError {
    private PPBaseError() {}

    public static Dialog makeErrorDialog(Context context, String message, final PPException exception, final PPCallback<?> callback) {
        Dialog dialog = PPDialogUtil.makeConfirmDialog(context, message);
        dialog.setOnDismissListener(d -> {
            if (callback != null) {
                callback.onFail(exception);
            }
        });
        return dialog;
    }

    /**
     * The server's detailed message when it sent one, else its message.
     */
    public static Dialog showErrorDialog(Context context, PPApiException exception, final PPCallback<?> callback) {
        if (exception.getErrorMessageDetail() != null && !exception.getErrorMessageDetail().isEmpty()) {
            return makeErrorDialog(context, exception.getErrorMessageDetail(), exception, callback);
        }
        return PPNetworkError.showErrorDialog(context, exception, callback);
    }
}
