package com.brareno.network.exception.model;

/**
 * Result codes of the platform API envelope ("result_code").
 */
public enum ErrorCode {
    API_OK("00"),
    API_ERR_UNKNOWN("999");

    public final String code;

    ErrorCode(String code) {
        this.code = code;
    }
}
