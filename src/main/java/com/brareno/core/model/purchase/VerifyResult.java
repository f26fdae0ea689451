package com.brareno.core.model.purchase;

import java.io.Serializable;

/**
 * The server's verification of a T-store receipt.
 */
public class VerifyResult implements Serializable {
    private String payId;
    private boolean result;

    public String getPayId() {
        return payId;
    }

    public boolean getResult() {
        return result;
    }
}
