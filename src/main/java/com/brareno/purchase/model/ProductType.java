package com.brareno.purchase.model;

/**
 * The kind of an in-app product, as the platform API writes it (product_type).
 */
public enum ProductType {
    CONSUMABLE,
    SUBSCRIPTION,
}
