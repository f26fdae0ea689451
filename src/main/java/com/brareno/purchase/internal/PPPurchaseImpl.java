package com.brareno.purchase.internal;

import com.brareno.base.callback.PPCallback;
import com.brareno.purchase.PPPurchase;
import com.brareno.purchase.api.model.IAPResult;

import java.util.List;

public class PPPurchaseImpl implements PPPurchase {

    /**
     * Hears the purchases that a retry of unfinished purchases delivered.
     */
    private volatile PPCallback<List<IAPResult>> onRetryPurchaseListener;

    public void setOnRetryPurchaseListener(PPCallback<List<IAPResult>> listener) {
        onRetryPurchaseListener = listener;
    }
}
