package com.brareno.ui.internal;

import com.brareno.base.callback.PPCallback;
import com.brareno.base.exception.PPException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.util.PPLog;
import com.brareno.payment.google.PPPaymentGoogle;

/**
 * The Google store's part of the facade's purchase calls.
 */
public class GoogleplayUtil {

    /**
     * Tells the server the game delivered the purchase and consumes it at the store, so it is no
     * longer retried. The purchase is found by payId; the result is only logged.
     */
    public static void finishPurchase(final String transactionId, final String payId) {
        PPPaymentGoogle.finishPurchase(PPCore.getInstance().getCtx(), payId, new PPCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean finished) {
                PPLog.d("pplus_iap", "finishPurchase " + transactionId + "/" + payId + " : " + finished);
            }

            @Override
            public void onFail(PPException e) {
                PPLog.w("pplus_iap", "finishPurchase " + transactionId + "/" + payId + " failed", e);
            }
        });
    }
}
