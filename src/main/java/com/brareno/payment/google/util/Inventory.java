package com.brareno.payment.google.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The purchases the store holds for this user (bought and not yet consumed), by purchase token.
 */
public class Inventory {
    private final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<>();

    void addPurchase(Purchase purchase) {
        mPurchaseMap.put(purchase.getToken(), purchase);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<>(mPurchaseMap.values());
    }
}
