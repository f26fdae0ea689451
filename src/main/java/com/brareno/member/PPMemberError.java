package com.brareno.member;

import android.content.Context;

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
}
