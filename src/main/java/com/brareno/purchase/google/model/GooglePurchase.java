/*
 * Extends the billing library's Purchase with the store's product type string and maps that string
 * onto the app's own product categories.
 */
package com.brareno.purchase.google.model;

import com.android.billingclient.api.Purchase;
import com.brareno.purchase.model.PPProductType;

import org.json.JSONException;

/**
 * Represents an in-app billing purchase.
 */
public class GooglePurchase extends Purchase {

    private final String productType;

    public GooglePurchase(String jsonPurchaseInfo, String signature, String productType) throws JSONException {
        super(jsonPurchaseInfo, signature);
        this.productType = productType;
    }

    public String getProductType() {
        return productType;
    }

    /**
     * Only the exact string "inapp" maps to CONSUMABLE; any other value, null included, counts as
     * SUBSCRIPTION.
     */
    public PPProductType getPPProductType() {
        if ("inapp".equals(productType)) {
            return PPProductType.CONSUMABLE;
        } else {
            return PPProductType.SUBSCRIPTION;
        }
    }

    /**
     * Equality and hashing both come from Purchase alone, so productType takes no part in them.
     */
    @Override
    public boolean equals(Object o) {
        return super.equals(o) && this.hashCode() == o.hashCode();
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
