/*
 * Holds ready-made descriptors for the payment, store-verification and push-token calls, each a
 * static BasicJsonUrlRequest built once at class load and shared by every caller. Every one of
 * them is an HTTPS POST with token auth; they differ in path and in the JSON result type they
 * decode into. newBasicURLRequest turns each TypeToken into the reflective Type the request keeps.
 */
package com.brareno.core.internal.request;

import com.google.gson.reflect.TypeToken;
import com.brareno.payment.api.model.PayLimitResult;
import com.brareno.core.internal.model.RegisterTokenResult;
import com.brareno.core.internal.request.dto.ApiAuthType;
import com.brareno.network.api.model.JsonResult;
import com.brareno.payment.api.model.GoogleIAPRequest;
import com.brareno.payment.api.model.GoogleIAPResult;
import com.brareno.core.model.purchase.VerifyResult;

import java.util.List;

public class RequestFactory {

    /**
     * Anonymous TypeToken subclasses keep generic arguments such as JsonResult<Boolean> visible at
     * run time, which a plain class literal would erase.
     */
    static TypeToken<JsonResult<Boolean>> booleanToken = new TypeToken<JsonResult<Boolean>>() {
    };

    /**
     * Google store: generate IAP purchase payload
     */
    public final static BasicJsonUrlRequest<GoogleIAPRequest> GOOG_IAP_GENERATE_PAYLOAD_V3 =
            newBasicURLRequest(RequestScheme.HTTPS, HttpMethod.POST, "/market/v3/sid/{storeId}/payload",
                    new TypeToken<JsonResult<GoogleIAPRequest>>() {
                    }, ApiAuthType.TOKEN_AUTH);

    /**
     * Google store: verify purchase of products
     */
    public final static BasicJsonUrlRequest<List<GoogleIAPResult>> GOOG_IAP_VERIFY_PURCHASE_V3 =
            newBasicURLRequest(RequestScheme.HTTPS, HttpMethod.POST, "/market/v3/verify",
                    new TypeToken<JsonResult<List<GoogleIAPResult>>>() {
                    }, ApiAuthType.TOKEN_AUTH);

    /**
     * Notification of purchase completion
     */
    public final static BasicJsonUrlRequest<Boolean> FINISH_PURCHASE = newBasicURLRequest(RequestScheme.HTTPS, HttpMethod.POST,
            "/market/v3/finish", new TypeToken<JsonResult<Boolean>>() {
    }, ApiAuthType.TOKEN_AUTH);

	/**
	 * Register PUSH TOKEN
	 */
	public final static BasicJsonUrlRequest<RegisterTokenResult> GCM_REGISTER = newBasicURLRequest(RequestScheme.HTTPS,
			HttpMethod.POST, "/gcm/{app_id}/register/2", new TypeToken<JsonResult<RegisterTokenResult>>() {
			}, ApiAuthType.TOKEN_AUTH);
	
	/**
	 * T-store: verify product
	 */
	public final static BasicJsonUrlRequest<VerifyResult> VERIFY_TSTORE = newBasicURLRequest(RequestScheme.HTTPS,
            HttpMethod.POST, "/tstore/2/sid/{storeProductId}/verify",
            new TypeToken<JsonResult<VerifyResult>>() {
            }, ApiAuthType.TOKEN_AUTH);

    /**
    * Fetch Pay Limit
    */
    public final static BasicJsonUrlRequest<PayLimitResult> GET_PAY_LIMIT = newBasicURLRequest(RequestScheme.HTTPS,
            HttpMethod.POST, "/pay/paylimit",
            new TypeToken<JsonResult<PayLimitResult>>() {
            }, ApiAuthType.TOKEN_AUTH);

    /**
    * Fetch CI Pay Limit
    */
    public final static BasicJsonUrlRequest<PayLimitResult> GET_CI_PAY_LIMIT = newBasicURLRequest(RequestScheme.HTTPS,
            HttpMethod.POST, "/pay/ci_paylimit",
            new TypeToken<JsonResult<PayLimitResult>>() {
            }, ApiAuthType.TOKEN_AUTH);

    /**
     * PUSH ALLOW
     */
    public final static BasicJsonUrlRequest<String> PUSH_ALLOW = newBasicURLRequest(RequestScheme.HTTPS,
            HttpMethod.POST, "/gcm/{app_id}/setAllow",
            new TypeToken<JsonResult<String>>() {
            }, ApiAuthType.TOKEN_AUTH);

    /**
     * Ties the request's result type T to the token's JsonResult<T>, so a descriptor declared with
     * one type cannot be built from a token for another.
     */
    static <T> BasicJsonUrlRequest<T> newBasicURLRequest(final RequestScheme scheme, final HttpMethod method,
                                                         final String url, final TypeToken<JsonResult<T>> typeToken, final ApiAuthType authType) {
        // getType() gives the full parameterized type, for example
        // JsonResult<List<GoogleIAPResult>> for GOOG_IAP_VERIFY_PURCHASE_V3.
        return new BasicJsonUrlRequest<T>(scheme, method, url, typeToken.getType(), authType);
    }


}
