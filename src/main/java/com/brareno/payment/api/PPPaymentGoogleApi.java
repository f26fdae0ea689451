/*
 * Wraps three authenticated POST calls of a Google in-app purchase: fetching a payload for an item
 * and transaction id, verifying signed purchase data, and finishing a purchase by its pay id. Each
 * builds a PPRequestAuth with a TypeToken for the JsonResult body, adds its parameters and returns
 * the AsyncTask from PPNetwork.requestCallback. Results reach only the callback.
 */
package com.brareno.payment.api;

import android.os.AsyncTask;

import com.google.gson.reflect.TypeToken;
import com.brareno.app.PPApp;
import com.brareno.auth.request.PPRequestAuth;
import com.brareno.base.callback.PPCallback;
import com.brareno.network.PPNetwork;
import com.brareno.network.api.model.JsonResult;
import com.brareno.network.request.PPRequest;
import com.brareno.payment.api.model.GoogleIAPRequest;
import com.brareno.payment.api.model.GoogleIAPResult;

import java.util.List;

public class PPPaymentGoogleApi {
    /**
     * [APP] 구매 요청
     *
     * Google payment(IAP v3)
     *
     * @param storeInAppId 구글 dashboard에 등록한 itemId
     * @param tId 결제 트랜잭션 ID
     * @param userPayload   사용자 페이로드
     */
    public static AsyncTask<?, ?, ?> requestIapPayloadV3(final String storeInAppId, final String tId, final String userPayload, final PPCallback<GoogleIAPRequest> callback) {
        // The path keeps the {storeInAppId} placeholder as written, and the same id is also added
        // as the storeInAppId parameter.
        PPRequestAuth<JsonResult<GoogleIAPRequest>> req = new PPRequestAuth<JsonResult<GoogleIAPRequest>>("https", "POST", "/market/v3/sid/{storeInAppId}/payload", new TypeToken<JsonResult<GoogleIAPRequest>>() {});
        req.addParam("storeInAppId", storeInAppId);
        req.addParam("tid", tId);
        req.addParam("userPayload", userPayload);

        return PPNetwork.requestCallback(req, callback);
    }

    /**
     * [APP] 구매 검증
     *
     * @param data 서명된 구매 데이터
     */
    public static AsyncTask<?, ?, ?> requestVerifyV3(final String data, final PPCallback<List<GoogleIAPResult>> callback) {
        // The response is parsed as a list, so one verify call can return several GoogleIAPResult
        // entries.
        PPRequestAuth<JsonResult<List<GoogleIAPResult>>> req = new PPRequestAuth<JsonResult<List<GoogleIAPResult>>>("https", "POST", "/market/v3/verify", new TypeToken<JsonResult<List<GoogleIAPResult>>>() {});
        // The app id comes from PPApp rather than from the caller, so only the signed data varies
        // per call.
        req.addParam("appId", PPApp.getAppId());
        req.addParam("signedData", data);

        return PPNetwork.requestCallback(req, callback);
    }

    /**
     * [APP] 구매 완료(finish) 요청
     *
     * @param payId 결제 Id
     */
    public static AsyncTask<?, ?, ?> requestFinishV3(String payId, PPCallback<Boolean> callback) {
        PPRequestAuth<JsonResult<Boolean>> req = new PPRequestAuth<>("https", "POST", "/market/v3/finish", new TypeToken<JsonResult<Boolean>>() {});
        req.addParam("pay_id", payId);

        return PPNetwork.requestCallback(req, callback);
    }
}
