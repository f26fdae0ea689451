/*
 * Builds the authenticated POST to /pay/paylimit that returns a PayLimitResult, in a plain form
 * and in a form that also sends a CI value and its issue date. Both hand the request to
 * PPNetwork.requestCallback and return its AsyncTask, leaving the result to the callback.
 */
package com.brareno.payment.api;

import android.os.AsyncTask;

import com.google.gson.reflect.TypeToken;
import com.brareno.auth.request.PPRequestAuth;
import com.brareno.base.callback.PPCallback;
import com.brareno.network.PPNetwork;
import com.brareno.network.api.model.JsonResult;
import com.brareno.network.request.PPRequest;
import com.brareno.payment.api.model.PayLimitResult;

public class PPPaymentApi {

    /**
     * 결제 한도 조회
     *
     * @param storeInAppId GoogleIAB = IAP Product ID
     * @param isFirstPay check_first_yn:Y=최초결제확인,N=최초결제미확인 (필수)
     */
    public static AsyncTask<?, ?, ?> requestPaymentLimit(final String storeInAppId, final boolean isFirstPay, final PPCallback<PayLimitResult> callback) {
        PPRequestAuth<JsonResult<PayLimitResult>> req = new PPRequestAuth<JsonResult<PayLimitResult>>("https", "POST", "/pay/paylimit", new TypeToken<JsonResult<PayLimitResult>>() {});
        req.addParam("inapp_id", storeInAppId);
        // The boolean is sent as the text Y or N, for example true becomes check_first_yn=Y.
        req.addParam("check_first_yn", isFirstPay ? "Y" : "N");

        return PPNetwork.requestCallback(req, callback);
    }

    /**
     * CI 값과 CI 발급일을 함께 전달하는 결제 한도 조회
     */
    public static AsyncTask<?, ?, ?> requestPaymentLimitCi(final String storeInAppId, final boolean isFirstPay, final String ci, final String ciIssueDate, final PPCallback<PayLimitResult> callback) {
        PPRequestAuth<JsonResult<PayLimitResult>> req = new PPRequestAuth<JsonResult<PayLimitResult>>("https", "POST", "/pay/paylimit", new TypeToken<JsonResult<PayLimitResult>>() {});
        req.addParam("inapp_id", storeInAppId);
        req.addParam("check_first_yn", isFirstPay ? "Y" : "N");
        // Apart from these two parameters the request is the same as in requestPaymentLimit.
        req.addParam("ci", ci);
        req.addParam("ci_issue_date", ciIssueDate);

        return PPNetwork.requestCallback(req, callback);
    }
}
