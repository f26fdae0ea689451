/*
 * Names payment error codes as strings, read through the public code field as exception result
 * codes.
 */
package com.brareno.payment.exception.model;

public enum PayErrorCode {

    API_ERR_PAY_NOT_FIRST("20023"),
    API_ERR_PAY_LIMIT_EXCEED("20015"),
    API_ERR_PAY_VERIFY_TIMEOUT("20050"),
    API_ERR_PAY_VERIFY("20013"),
    API_ERR_PAY_INVALID_PAY_ID("20002");

    public String code;

    PayErrorCode(String code) {
        this.code = code;
    }
}
