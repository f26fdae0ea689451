package com.brareno.purchase.exception;

import com.brareno.payment.exception.PPPaymentException;
import com.brareno.payment.model.PPStore;
import com.brareno.purchase.model.ProductType;
import com.google.gson.JsonObject;

/**
 * A payment error about one product: its type and in-app id, and, for a refused payment, the
 * pay limit and what is left of it (null when the server gave none).
 */
public class PPPurchaseException extends PPPaymentException {
    private final ProductType mProductType;
    private final String mInappId;
    private final Long mPayLimit;
    private final Long mRemainingLimit;

    public PPPurchaseException(PPStore store, String resultCode, ProductType productType, String inappId, String message) {
        this(store, resultCode, productType, inappId, message, null, null);
    }

    public PPPurchaseException(PPStore store, String resultCode, ProductType productType, String inappId, String message,
                               Long payLimit, Long remainingLimit) {
        super(store, resultCode, message);
        mProductType = productType;
        mInappId = inappId;
        mPayLimit = payLimit;
        mRemainingLimit = remainingLimit;
    }

    @Override
    public JsonObject getErrorValue() {
        JsonObject errorResult = super.getErrorValue();
        errorResult.addProperty("product_type", mProductType != null ? mProductType.name() : null);
        errorResult.addProperty("inapp_id", mInappId);
        errorResult.addProperty("pay_limit", mPayLimit);
        errorResult.addProperty("remaining_limit", mRemainingLimit);
        return errorResult;
    }
}
