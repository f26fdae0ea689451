package com.brareno.payment.api.model;

import com.brareno.network.api.model.YN;

public class PayLimitResult {

	/**
	 * Gson fills fields by name, and a missing key leaves a YN field null. PPPayment compares with
	 * ==, so null counts as neither Y nor N.
	 */
	YN requireCert;				// YN.Y일경우 CERT 과정 수행후 다시 시도

	YN isPossiblePay;			// 결제 가능여부 Y = 가능, N = 불가능
	long remainingLimit; 	    // (구매) 결제 가능한 남은 금액

	long payLimit; 				// (구매) 결제 가능한 전체 금액

	YN isFirstPay;				// 최초 결제 여부

	String productType;			// SUBS, IAP


    String certUrl; // (구매) 본인인증 팝업을 위한 URL

	public YN isRequireCert() {
	    return requireCert;
    }

    public YN isPossiblePay() {
        return isPossiblePay;
    }

    /**
     * The getter name differs from the field name, so the JSON key is remainingLimit.
     */
    public long getRemainingAmount() {
		return remainingLimit;
	}

	public long getPayLimitAmount() {
		return payLimit;
	}

    public YN isFirstPay() {
        return isFirstPay;
    }

    public String getProductType() {
        return productType;
    }

    public String getCertUrl() {
        return certUrl;
    }

    @Override
    public String toString() {
        return "PayLimitResult [requireCert=" + requireCert + ", isPossiblePay=" + isPossiblePay + ", remainingLimit=" + remainingLimit + ", payLimit=" + payLimit + ", isFirstPay=" + isFirstPay + ", productType=" + productType + ", certUrl=" + certUrl + "]";
    }
}
