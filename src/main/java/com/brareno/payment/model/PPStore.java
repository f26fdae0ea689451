package com.brareno.payment.model;

/**
 * Store tag set on payment exceptions; the Google purchase fragment always uses GOOGLEPLAY.
 */
public enum PPStore {
    GOOGLEPLAY,
    ONESTORE,
    ;
}
