/*
 * Carries a payment failure as a base exception with the fixed payment error code 7, plus a result
 * code string and, when given, the store it came from. getErrorValue extends the parent's JSON
 * error value with both fields, so callers reading that JSON see the payment details next to the
 * base error data.
 */
package com.brareno.payment.exception;

import com.google.gson.JsonObject;
import com.brareno.base.exception.PPException;
import com.brareno.payment.model.PPStore;

import java.io.Serializable;

/**
 * Exception class for payment-related exceptions
 *
 */
public class PPPaymentException extends PPException implements Serializable {
    /**
     * Passed as the parent error code by all three constructors, so every payment failure shares
     * category 7.
     */
    private static final int PP_ERROR_CODE_PAYMENT = 7;

    /**
     * Not final because the two-argument constructor leaves it null.
     */
    private PPStore mStore;
    private final String mResultCode;

    public PPPaymentException(String resultCode, String message) {
        super(PP_ERROR_CODE_PAYMENT, message);
        this.mResultCode = resultCode;
    }

    public PPPaymentException(PPStore store, String resultCode, String message) {
        super(PP_ERROR_CODE_PAYMENT, message);
        this.mStore = store;
        this.mResultCode = resultCode;
    }

    public PPPaymentException(PPStore store, String resultCode) {
        super(PP_ERROR_CODE_PAYMENT);
        this.mStore = store;
        this.mResultCode = resultCode;
    }

    /**
     * Returns a {@link com.google.gson.JsonObject}
     *
     * This JsonObject includes the result_code and the store (the market from which error
     * occurred).
     */
    @Override
    public JsonObject getErrorValue() {
        // Builds on the parent's object, so its fields are kept and the two payment fields are
        // added; a null store is written as a null value rather than left out.
        JsonObject errorResult = super.getErrorValue();
        errorResult.addProperty("result_code", mResultCode);
        errorResult.addProperty("store", mStore != null ? mStore.name() : null);
        return errorResult;
    }

    public PPStore getStore() {
        return mStore;
    }

    public String getResultCode() {
        return mResultCode;
    }

}
