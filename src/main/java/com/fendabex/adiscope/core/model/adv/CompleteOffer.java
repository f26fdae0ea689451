package com.fendabex.adiscope.core.model.adv;

/** The answer to completing an offer: done when result is true and code is 1. */
public class CompleteOffer {
    private boolean result;
    private int code;
    private String clientTitle;
    private String clientMessage;

    public boolean isResult() { return result; }
    public int getCode() { return code; }
    public String getClientTitle() { return clientTitle; }
    public String getClientMessage() { return clientMessage; }
}
