/*
 * Holds the payment details the server returns for a purchase request: item id, payload and use
 * type, each readable only through a getter.
 */
package com.brareno.payment.api.model;

/**
 * 구매 요청 시 서버에서 받아오는 결제 정보
 */
public class GoogleIAPRequest {
	private String inappId;
	private String payload;
    private String useType;

    public GoogleIAPRequest() {
    }

    /**
     * The parameter names differ from the fields: iapProductId fills inappId and developerPayload
     * fills payload.
     */
    public GoogleIAPRequest(final String iapProductId, final String developerPayload, final String useType) {
        this.inappId = iapProductId;
        this.payload = developerPayload;
        this.useType = useType;
    }

    public String getInAppProductId() {
        return inappId;
    }

    public String getDeveloperPayload() {
        return payload;
    }

    public String getUseType() {
        return useType;
    }
}
