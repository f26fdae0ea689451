/*
 * Carries one purchase result, adding order, product, payment, payload, token, time and state
 * fields to IAPResult. The fields are package-private with getters, and isCanceled is the only one
 * with a setter; instances are Serializable.
 */
package com.brareno.payment.api.model;

import com.brareno.purchase.api.model.IAPResult;

import java.io.Serializable;

public class GoogleIAPResult extends IAPResult implements Serializable {

    /**
     * Kept fixed so serialized instances stay readable after the class changes; changing the value
     * makes older serialized forms fail to deserialize.
     */
    private static final long serialVersionUID = 8915594453817020804L;

    String orderId;

    String productId; // inappId, 직접 명명한 상품번호

    String productType; // SUBS(정기), IAP(일반)

	String payId; // 결제 Id

	String developerPayload;

    String userPayload; // 사용자 페이로드

    /**
     * purchaseToken and googlePurchaseToken are separate fields with separate getters, and
     * toString prints both.
     */
    String purchaseToken; // Google purchase token

    String googlePurchaseToken; // Google purchase token

	long time; // 결제 시간
	boolean result;
	boolean isEffected; // 소비 플레그

    boolean isCanceled; // 강제 취소 플레그

	public String getOrderId() {
		return orderId;
	}

	public String getProductId() {
		return productId;
	}

    public String getPayId() {
        return payId;
    }

    public String getProductType() {
        return productType;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getUserPayload() {
        return userPayload;
    }

	public String getPurchaseToken() {
		return purchaseToken;
	}

    public String getGooglePurchaseToken() {
        return googlePurchaseToken;
    }

    public long getTime() {
		return time;
	}

	public boolean getResult() {
		return result;
	}

	public boolean getIsEffected() {
		return isEffected;
	}

    public boolean isCanceled() {
        return isCanceled;
    }

    /**
     * This is the only mutator; every other field keeps the value it was built with.
     */
    public void setCanceled(boolean isCanceled) {
        this.isCanceled = isCanceled;
    }

    @Override
    public String toString() {
        // Prints every field, payloads and both tokens included, so any log of this string
        // contains them.
        return "GoogleIAPResult{" +
                "orderId='" + orderId + '\'' +
                ", productId='" + productId + '\'' +
                ", productType='" + productType + '\'' +
                ", payId='" + payId + '\'' +
                ", developerPayload='" + developerPayload + '\'' +
                ", userPayload='" + userPayload + '\'' +
                ", purchaseToken='" + purchaseToken + '\'' +
                ", googlePurchaseToken='" + googlePurchaseToken + '\'' +
                ", time=" + time +
                ", result=" + result +
                ", isEffected=" + isEffected +
                ", isCanceled=" + isCanceled +
                '}';
    }
}
