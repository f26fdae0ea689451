package com.brareno.member;

import android.app.Activity;
import android.content.Context;

import com.brareno.base.callback.PPCallback;
import com.brareno.base.exception.PPCancelException;
import com.brareno.base.exception.PPException;
import com.brareno.network.PPNetworkError;

/**
 * Tells the user about a failed member request.
 */
public class PPMemberError {

    private PPMemberError() {
    }

    public static void showErrorDialog(Context context, PPException exception) {
        PPNetworkError.showErrorDialog(context, exception);
    }

    /**
     * The callback fails with the exception once the user closes the dialog; a cancel is no error
     * to show and is passed on at once.
     */
    public static void showErrorDialog(Activity activity, PPException exception, PPCallback<?> callback) {
        if (exception instanceof PPCancelException) {
            if (callback != null) {
                callback.onFail(exception);
            }
        } else {
            PPNetworkError.showErrorDialog(activity, exception, callback);
        }
    }
}
