package com.fendabex.adiscope.core.model.adv;

/**
 * The server's answer to an offerwall entry check: entry is allowed when result is true and code
 * is 1; otherwise clientTitle and clientMessage are what the user is told.
 */
public class OfferwallEntryValidationResult {
    private boolean result;
    private int code;
    private String message;
    private String clientTitle;
    private String clientMessage;

    public boolean isResult() {
        return result;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getClientTitle() {
        return clientTitle;
    }

    public String getClientMessage() {
        return clientMessage;
    }
}
