/*
 * Turns a failed payment into a dialog: a PPPaymentException whose result code has a mapped
 * message gets a PPBaseError dialog with that text, and every other case, unmapped payment codes
 * included, falls through to PPNetworkError. The callback is passed unchanged to whichever dialog
 * builder is used.
 */
package com.brareno.payment;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;

import com.brareno.base.PPBaseError;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.exception.PPException;
import com.brareno.network.PPNetworkError;
import com.brareno.payment.exception.PPPaymentException;
import com.brareno.payment.exception.model.PayErrorCode;
import com.brareno.payment.google.model.GoogleErrorCode;
import com.brareno.ui.R;

/**
 * Shows error dialogs for payment errors
 */
public class PPPaymentError {

    public static Dialog showErrorDialog(final Context ctx, final PPException ex, final PPCallback<?> callback) {
        // The cast is reached only after the instanceof test, so other PPException types go
        // straight to the network dialog.
        if (ex instanceof PPPaymentException) { // 빌링에서 발생한 에러이면 빌링 에러를 먼저 잡아주고,
            final String errString = getErrorToString(ctx, (PPPaymentException) ex);

            // getErrorToString returns null for an unknown code, and TextUtils.isEmpty treats null
            // and an empty string alike, so both drop to the network dialog.
            if (!TextUtils.isEmpty(errString)) {
                return PPBaseError.makeErrorDialog(ctx, errString, ex, callback);
            }
        }
        // 아닌경우는 네트워크 에러를 잡아준다.
        return PPNetworkError.showErrorDialog(ctx, ex, callback);
    }

    /**
     * Compares the result code with the payment codes first, then the Google billing codes; the
     * first equal code picks the string resource, and no match returns null.
     */
    private static String getErrorToString(final Context ctx, final PPPaymentException ex) {
        if (PayErrorCode.API_ERR_PAY_NOT_FIRST.code.equals(ex.getResultCode())) {
            return ctx.getString(R.string.pp_pay_error_not_first);
        }
        if (PayErrorCode.API_ERR_PAY_LIMIT_EXCEED.code.equals(ex.getResultCode())) {
            return ctx.getString(R.string.pp_pay_error_limit_exceed);
        }
        if (PayErrorCode.API_ERR_PAY_VERIFY_TIMEOUT.code.equals(ex.getResultCode())) {
            return ctx.getString(R.string.pp_pay_error_verify_timeout);
        }
        if (PayErrorCode.API_ERR_PAY_VERIFY.code.equals(ex.getResultCode())) {
            return ctx.getString(R.string.pp_pay_error_verify);
        }
        if (PayErrorCode.API_ERR_PAY_INVALID_PAY_ID.code.equals(ex.getResultCode())) {
            return ctx.getString(R.string.pp_pay_error_invalid_pay_id);
        }
        if (GoogleErrorCode.API_ERR_PAY_GOOGLE_NOT_SUPPORTED.code.equals(ex.getResultCode())) {
            return ctx.getString(R.string.pp_pay_error_google_billing_unavailable);
        }
        if (GoogleErrorCode.API_ERR_PAY_GOOGLE_ITEM_UNAVAILABLE.code.equals(ex.getResultCode())) {
            return ctx.getString(R.string.pp_pay_error_google_item_unavailable);
        }
        if (GoogleErrorCode.API_ERR_PAY_GOOGLE_DEVELOPER.code.equals(ex.getResultCode())) {
            return ctx.getString(R.string.pp_pay_error_google_developer_error);
        }
        // API_ERR_PAY_GOOGLE_ERROR and API_ERR_PAY_GOOGLE_UNKNOWN below both show
        // pp_pay_error_google_error, so the dialog text cannot tell them apart.
        if (GoogleErrorCode.API_ERR_PAY_GOOGLE_ERROR.code.equals(ex.getResultCode())) {
            return ctx.getString(R.string.pp_pay_error_google_error);
        }
        if (GoogleErrorCode.API_ERR_PAY_GOOGLE_ITEM_ALREADY_OWNED.code.equals(ex.getResultCode())) {
            return ctx.getString(R.string.pp_pay_error_google_already_owned);
        }
        if (GoogleErrorCode.API_ERR_PAY_GOOGLE_ITEM_NOT_OWNED.code.equals(ex.getResultCode())) {
            return ctx.getString(R.string.pp_pay_error_google_item_now_owned);
        }
        if (GoogleErrorCode.API_ERR_PAY_GOOGLE_UNKNOWN.code.equals(ex.getResultCode())) {
            return ctx.getString(R.string.pp_pay_error_google_error);
        }


        return null;
    }
}
