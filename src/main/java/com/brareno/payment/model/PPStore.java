package com.brareno.payment.model;

/**
 * Store tag set on payment exceptions; the Google purchase fragment always uses GOOGLEPLAY.
 */
public enum PPStore {
    GOOGLEPLAY,
    ONESTORE,
    ;

    /**
     * The store's name as the platform API's parameters write it.
     */
    public String toParameterName() {
        return name().toLowerCase(java.util.Locale.US);
    }
}
