package com.brareno.purchase;

import android.app.Activity;

import com.brareno.base.callback.PPCallback;
import com.brareno.purchase.api.model.IAPResult;
import com.brareno.purchase.internal.PPPurchaseImpl;

import java.util.List;

/**
 * In-app purchase module.
 */
public interface PPPurchase {
    class Factory {
        private static final class InstanceHolder {
            static final PPPurchase instance = new PPPurchaseImpl();
        }

        private Factory() { }

        public static PPPurchase getInstance() {
            return InstanceHolder.instance;
        }
    }

    /**
     * Verifies with the server the purchases the store still holds (paid, not finished) and hands
     * back those to deliver; the retry listener hears them too. The callback may be null.
     */
    void retryUnfinishedPurchase(Activity activity, PPCallback<List<IAPResult>> callback);
}
