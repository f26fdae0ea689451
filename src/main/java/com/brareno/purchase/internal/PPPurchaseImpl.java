/*
 * Forwards a retry of unfinished purchases to PPPaymentGoogle and fans its single outcome out to
 * two receivers: the long-lived retry listener and the per-call callback. Both get the same
 * success list or the same exception, the listener first, and either may be null.
 */
package com.brareno.purchase.internal;

import android.app.Activity;

import com.brareno.base.callback.PPCallback;
import com.brareno.base.exception.PPException;
import com.brareno.payment.api.model.GoogleIAPResult;
import com.brareno.payment.google.PPPaymentGoogle;
import com.brareno.purchase.PPPurchase;
import com.brareno.purchase.api.model.IAPResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs on the payment package's Google store flow (PPPaymentGoogle), the store with code.
 */
public class PPPurchaseImpl implements PPPurchase {

    /**
     * Hears the purchases that a retry of unfinished purchases delivered.
     */
    private volatile PPCallback<List<IAPResult>> onRetryPurchaseListener;

    public void setOnRetryPurchaseListener(PPCallback<List<IAPResult>> listener) {
        onRetryPurchaseListener = listener;
    }

    @Override
    public void retryUnfinishedPurchase(Activity activity, final PPCallback<List<IAPResult>> callback) {
        PPPaymentGoogle.retryUnfinishedPurchase(activity, new PPCallback<List<GoogleIAPResult>>() {
            @Override
            public void onSuccess(List<GoogleIAPResult> results) {
                // A List<GoogleIAPResult> is not assignable to List<IAPResult>, so the results are
                // copied once, and both receivers get this same list.
                List<IAPResult> delivered = new ArrayList<IAPResult>(results);
                // The volatile field is read once, so the null check and the call see the same
                // listener even if another thread swaps it.
                PPCallback<List<IAPResult>> listener = onRetryPurchaseListener;
                if (listener != null) {
                    listener.onSuccess(delivered);
                }
                if (callback != null) {
                    callback.onSuccess(delivered);
                }
            }

            @Override
            public void onFail(PPException e) {
                // Failures reach the listener too, not only the caller's callback.
                PPCallback<List<IAPResult>> listener = onRetryPurchaseListener;
                if (listener != null) {
                    listener.onFail(e);
                }
                if (callback != null) {
                    callback.onFail(e);
                }
            }
        });
    }
}
