/*
 * Wraps another callback and rewrites API failures as purchase exceptions. Each one carries the
 * configured store, the result code, the product type, the store item id given at construction,
 * and pay and remaining limits read from the error params. Any other failure is passed on
 * unchanged.
 */
package com.brareno.purchase.callback;

import android.text.TextUtils;

import com.brareno.base.callback.PPCallback;
import com.brareno.base.exception.PPException;
import com.brareno.network.exception.PPApiException;
import com.brareno.purchase.PPPurchaseConfig;
import com.brareno.purchase.exception.PPPurchaseException;
import com.brareno.purchase.model.ProductType;

import java.util.Map;

public class PPPayPossibleCallback<T> extends PPCallback<T>{

    private String storeInAppId;

    /**
     * The store item id is kept only to attach to converted failures.
     */
    public PPPayPossibleCallback(PPCallback<T> callback, String storeInAppId) {
        super(callback);
        this.storeInAppId = storeInAppId;
    }
    @Override
    public void onFail(PPException e) {
        // With no wrapped callback, the failure is dropped.
        if(mCallback != null) {
            if(e instanceof PPApiException) {
                // API errors carry the payment limits and product type in their error params
                PPApiException ex = (PPApiException) e;
                Map<String, Object> errorParam = ex.getErrorParams();
                Long payLimit = null;
                String payLimitStr = (String) errorParam.get("pay_limit");
                // Missing or empty limits stay null rather than zero, so "500" becomes 500L, while
                // a non-numeric string makes Long.valueOf throw.
                if(!TextUtils.isEmpty(payLimitStr)) {
                    payLimit = Long.valueOf(payLimitStr);
                }
                Long remainingLimit = null;
                String remainingLimitStr = (String) errorParam.get("remaining_limit");
                if(!TextUtils.isEmpty(remainingLimitStr)) {
                    remainingLimit = Long.valueOf(remainingLimitStr);
                }
                // The value is upper-cased to match an enum constant name, so an absent or unknown
                // product type throws instead of reaching the callback.
                ProductType productType = ProductType.valueOf(((String) errorParam.get("product_type")).toUpperCase());
                mCallback.onFail(new PPPurchaseException(PPPurchaseConfig.getStore(), ex.getResultCode(), productType, storeInAppId,
                                                         ex.getErrorMessageDetail(), payLimit, remainingLimit));
            } else {
                mCallback.onFail(e);
            }
        }
    }
}
