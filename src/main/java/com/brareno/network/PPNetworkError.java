package com.brareno.network;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;

import com.brareno.R;
import com.brareno.base.PPBaseError;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.exception.PPException;
import com.brareno.network.exception.PPApiException;
import com.brareno.network.exception.PPNetworkException;

/**
 * Tells the user about a failed request: the server's message for an API error, the network
 * message for a transport error.
 */
public class PPNetworkError {
    private PPNetworkError() {}

    public static void showErrorDialog(Context context, PPException exception) {
        showErrorDialog(context, exception, null);
    }

    /**
     * The callback fails with the exception once the user closes the dialog.
     */
    public static Dialog showErrorDialog(Context context, PPException exception, PPCallback<?> callback) {
        String message = null;
        if (exception instanceof PPApiException) {
            PPApiException apiException = (PPApiException) exception;
            message = !TextUtils.isEmpty(apiException.getErrorMessage()) ? apiException.getErrorMessage() : apiException.getResultMsg();
        } else if (exception instanceof PPNetworkException) {
            message = context.getString(R.string.pp_network_error);
        }
        if (TextUtils.isEmpty(message)) {
            message = context.getString(R.string.pp_base_error);
        }
        return PPBaseError.makeErrorDialog(context, message, exception, callback);
    }
}
