package com.brareno.network.exception.model;

/**
 * Result codes of the platform API envelope ("result_code").
 */
public enum ErrorCode {
    API_OK("00"),
    API_ERR_UNKNOWN("999"),
    API_ERR_AUTH_ACCESS_TOKEN("101"),
    API_ERR_AUTH_MEMBER("102"),
    API_ERR_AUTH_REQ_OTHER_LOGIN_ID("103"),
    // SNS and global login: an SNS account to merge the device's guest into, an account being
    // unregistered, blocked and fraud accounts.
    API_ERR_AUTH_ACCOUNT_MERGE_REQUIRE("108"),
    API_ERR_UNREGISTER_ACCOUNT("109"),
    API_ERR_BLOCK_GAME_ACCOUNT("110"),
    API_ERR_FRAUD_CHILD_ACCOUNT("111"),
    API_ERR_FRAUD_ACCOUNT("112"),
    API_ERR_CONDITION("10002"),
    API_ERR_NEED_PERSON_CERT("10040"),
    API_ERR_PAY_PPSVR_INTERNAL_ERROR("20000"),
    API_ERR_PAY_USER_CANCEL("20004"),
    API_ERR_PAY_LIMIT_EXCEED("20015"),
    API_ERR_PAY_NOT_FIRST("20023");

    public final String code;

    ErrorCode(String code) {
        this.code = code;
    }
}
