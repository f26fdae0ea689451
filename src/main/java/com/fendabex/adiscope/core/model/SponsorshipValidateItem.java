package com.fendabex.adiscope.core.model;

/** 후원 참여 검증 결과: valid, or the reason as an error code (1001 to 1010). */
public class SponsorshipValidateItem {
    private boolean valid;
    private int errorCode;

    public boolean isValid() { return valid; }
    public int getErrorCode() { return errorCode; }
}
