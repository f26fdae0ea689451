package com.brareno.purchase;

import com.brareno.purchase.internal.PPPurchaseImpl;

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
}
