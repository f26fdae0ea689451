/*
 * Maps Google Play purchase error cases to the string codes the payment layer reports; each
 * constant's code is read through its public field.
 */
package com.brareno.payment.google.model;

public enum GoogleErrorCode {

    API_ERR_PAY_GOOGLE_NOT_SUPPORTED("20010"),
    API_ERR_PAY_GOOGLE_ITEM_UNAVAILABLE("20001"),
    API_ERR_PAY_GOOGLE_DEVELOPER("20011"),
    API_ERR_PAY_GOOGLE_ERROR("20012"),
    API_ERR_PAY_GOOGLE_ITEM_ALREADY_OWNED("20020"),    //이미 구매중인 상품일 경우 나오는 에러
    API_ERR_PAY_GOOGLE_ITEM_NOT_OWNED("20012"),        //없는 상품 환불/확인/소비시
    API_ERR_PAY_GOOGLE_UNKNOWN("20021"),
    ;

    public String code;

    GoogleErrorCode(String code) {
        this.code = code;
    }

}
