package com.brareno.payment.google.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * One store purchase: the store's signed purchase data (JSON) and its signature, as the server
 * verifies them. Serializable: the purchase screen hands it back in an intent.
 */
public class Purchase implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String mItemType;
    private final String mOriginalJson;
    private final String mSignature;
    private final String mToken;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mToken = o.optString("token", o.optString("purchaseToken"));
    }

    /** IabHelper.ITEM_TYPE_INAPP or ITEM_TYPE_SUBS. */
    public String getItemType() {
        return mItemType;
    }

    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
    }
}
