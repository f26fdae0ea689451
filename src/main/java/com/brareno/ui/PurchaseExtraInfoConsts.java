package com.brareno.ui;

/**
 * 구매의 요청 파라미터중 extraInfo필드에 대한 key name을 정의한다.
 */
public interface PurchaseExtraInfoConsts {
    /**
     * TStore를 위한 Key.
     * appId.
     */
    public final static String TSTORE_APPLICATION_ID = "android_tstore_application_id"; 
}
