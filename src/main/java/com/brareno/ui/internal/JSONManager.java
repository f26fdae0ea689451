/*
 * Builds the JSON strings handed to the SDK's delegate and callbacks, each an object with a
 * numeric response_code and, normally, a value. Success paths use code 0, with the value built
 * from a map, an array or a parsed string. Failure paths map a Throwable to a code and fold in the
 * error details the exception carries. Maps become JSON through makeData, which nests inner maps
 * as objects. The invoke methods build purchase or failure payloads and pass them to the delegate
 * of the current PPImpl instance, doing nothing when there is no valid instance or delegate.
 */
package com.brareno.ui.internal;

import com.brareno.base.exception.PPTimeoutException;
import com.brareno.core.PPCallback;
import com.brareno.core.exception.ApiFailException;
import com.brareno.core.exception.MarketFailException;
import com.brareno.core.exception.RequestFailException;
import com.brareno.core.exception.TimeoutException;
import com.brareno.core.internal.util.PPLog;
import com.brareno.core.internal.util.Util;
import com.brareno.network.exception.PPApiException;
import com.brareno.network.exception.PPNetworkException;
import com.brareno.ui.PPDelegate;
import com.brareno.ui.PPImpl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONManager {

    public static final String PP_KEY_RESULT_CODE = "result_code";
    public static final String PP_KEY_RESULT_MSG = "result_msg";
    public static final String PP_KEY_ERR_PARAMS = "error_params";

    public static final String PP_KEY_ERR_HOST = "error_host";
    public static final String PP_KEY_ERR_TIMESTAMP = "error_timestamp";
    public static final String PP_KEY_ERR_MESSAGE = "error_message";

    public static final String KEY_STORE_INAPP_ID = "store_product_id";
    public static final String KEY_PURCHASE_TOKEN = "purchase_token";
    public static final String KEY_TRANSACTION_ID = "transaction_id";
    public static final String KEY_STORE_PRODUCT_TYPE = "store_product_type";
    public static final String KEY_PAY_ID = "pay_id";
    public static final String KEY_USER_PAYLOAD = "user_payload";
    public static final String KEY_DEVELOPER_PAYLOAD = "developer_payload";
    public static final String KEY_IS_ALREADY_PURCHASED = "is_already_purchased";
    public static final String KEY_PURCHASED_TIME = "purchased_time";
    public static final String KEY_PAY_LIMIT = "pay_limit";
    public static final String KEY_PAY_REMAINING_AMOUNT = "pay_remaining_amount";

    private static final String PP_KEY_RESPONSE_CODE = "response_code";
    private static final String PP_KEY_VALUE = "value";

    /**
     * Checks both the instance and its delegate, because getInstanceIfValid can return null.
     * getMainDelegate must only be called after this returns true.
     */
    private static boolean isMainDelegateValid() {
        return PPImpl.getInstanceIfValid() != null && (((PPImpl) PPImpl.getInstanceIfValid()).getDelegate() != null);
    }

    private static PPDelegate getMainDelegate() {
        return ((PPImpl) PPImpl.getInstanceIfValid()).getDelegate();
    }

    /**
     * All three keys start as null. Because org.json does not store null values, any key left null
     * will not appear in the composed JSON.
     */
    public static Map<String, Object> makeDefaultErrorData() {
        Map<String, Object> errors = new HashMap<String, Object>();
        errors.put(PP_KEY_ERR_PARAMS, null);
        errors.put(PP_KEY_RESULT_CODE, null);
        errors.put(PP_KEY_RESULT_MSG, null);
        return errors;
    }

    /**
     * Converts a flat map into a JSONObject. Nested Maps become nested JSONObjects, and every
     * other value, including JSONObjects and lists, is put as is. A null value leaves its key out
     * of the result.
     */
    private static JSONObject makeData(Map<String, Object> params) {
        JSONObject innerValues = new JSONObject();
        try {
            Set<String> keys = params.keySet();
            Iterator<String> iter = keys.iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                Object value = params.get(key);
                if (value != null && (value instanceof Map)) {
                    innerValues.put(key, new JSONObject((Map)value));
                } else {
                    innerValues.put(key, value);
                }
            }
        } catch (JSONException e) {
            // On a JSONException, the keys already added are kept and the partial object is still
            // returned.
            PPLog.e("JSONException in makeData. e:", e + ", params:" + params.toString());
        }
        return innerValues;
    }

    /**
     * 실패시 현재 exception에 맞는 response code(100~600)를 설정후 전달함.
     */
    public static String composeDelegateMsg(Throwable e, Map<String, Object> params) {
        // A null params map is treated as empty, so the three base keys below get null values and
        // drop out of the JSON.
        if (params == null) {
            params = Util.newMap();
        }

        // 모든 에러에 대한 기본사항 추가
        Map<String, Object> resultMap = Util.newMap(
                PP_KEY_ERR_PARAMS, params.get(PP_KEY_ERR_PARAMS),
                PP_KEY_RESULT_CODE, params.get(PP_KEY_RESULT_CODE),
                PP_KEY_RESULT_MSG, params.get(PP_KEY_RESULT_MSG)
        );

        // 600 is the fallback for any Throwable not matched below, including null. The ladder maps
        // timeout to 100, network to 200, API failures to 300 and market failures to 400.
        int respCode = 600;

        // error_params를 포함하기 위한 부분
        // MarketFail은 ApiFail로 처리되므로 ApiFail보다 먼저 확인함

        // TimeoutException, PPTimeoutException
        if(e instanceof TimeoutException || e instanceof java.util.concurrent.TimeoutException || e instanceof PPTimeoutException) {
            // For timeout and network errors, resultMap keeps only the three base keys copied from
            // params. For example, a RequestFailException from invokeOnPurchaseFail yields
            // response_code 200 with a value holding only error_params.
            respCode = 100;
        }
        // RequestFail, PPNetwork - 네트워크 에러
        else if (e instanceof RequestFailException || e instanceof PPNetworkException) {
            respCode = 200;
        }
        // MarketFail
        else if (e instanceof MarketFailException) {
            respCode = 400;
            // getErrorParamsFromAE casts e to ApiFailException.
            resultMap = getErrorParamsFromAE(e, params);
        }
        // ApiFail
        else if (e instanceof ApiFailException) {
            respCode = 300;
            // This replaces the base map entirely, so host, timestamp, message, result code and
            // message come from the exception rather than from params.
            resultMap = getErrorParamsFromAE(e, params);
        }
        // PPApiException
        else if (e instanceof PPApiException) {
            respCode = 300;
            // The cast makes the compiler pick the PPApiException overload, which reads result
            // code and message through getters.
            resultMap = getErrorParamsFromAE((PPApiException) e, params);
        }

        return composeDelegateMsg(respCode, resultMap);
    }

    private static Map<String, Object> getErrorParamsFromAE(Throwable e, Map<String, Object> params) {
        // The cast means this overload only works for exceptions that are ApiFailException
        // instances.
        ApiFailException ae = (ApiFailException) e;

        // error_params supplied by the caller win, and the exception's own error params are used
        // only when the caller gave none. The caller's value must be a JSONObject, which is why
        // the invoke methods convert it with makeData first.
        Object errorParams = (JSONObject) params.get(PP_KEY_ERR_PARAMS);
        if (errorParams == null) {
            errorParams = ae.getErrorParams();
        }
        return Util.newMap(PP_KEY_ERR_PARAMS, errorParams,
                PP_KEY_ERR_HOST, ae.getErrorHost(),
                PP_KEY_ERR_TIMESTAMP, ae.getErrorTimestamp(),
                PP_KEY_ERR_MESSAGE, ae.getErrorMessage(),
                PP_KEY_RESULT_CODE, ae.resultCode,
                PP_KEY_RESULT_MSG, ae.resultMsg);
    }

    /**
     * Same merging rule as the ApiFailException overload, for exceptions from the network layer.
     */
    private static Map<String, Object> getErrorParamsFromAE(PPApiException ae, Map<String, Object> params) {
        Object errorParams = (JSONObject) params.get(PP_KEY_ERR_PARAMS);
        if (errorParams == null) {
            errorParams = ae.getErrorParams();
        }
        return Util.newMap(PP_KEY_ERR_PARAMS, errorParams,
                PP_KEY_ERR_HOST, ae.getErrorHost(),
                PP_KEY_ERR_TIMESTAMP, ae.getErrorTimestamp(),
                PP_KEY_ERR_MESSAGE, ae.getErrorMessage(),
                PP_KEY_RESULT_CODE, ae.getResultCode(),
                PP_KEY_RESULT_MSG, ae.getResultMsg());
    }

    /**
     * Only the outer object is built here; makeData builds the value. A null map becomes an
     * explicit JSON null, so value is always present.
     */
    public static String composeDelegateMsg(int respCode, Map<String, Object> params) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put(PP_KEY_RESPONSE_CODE, respCode);
            if (params == null) {
                jsonObject.put(PP_KEY_VALUE, JSONObject.NULL);
            } else {
                jsonObject.put(PP_KEY_VALUE, makeData(params));
            }

            // Pretty-printing with indent 4 is for the log only. The returned string at the end of
            // the method is the compact form.
            PPLog.i("compose result : " + " \n" + jsonObject.toString(4));
        } catch (JSONException e) {
            PPLog.w("composeDeleageMessage", e);
        }

        // If a put failed, the object is returned with whatever was added before the exception.
        return jsonObject.toString();
    }

    /**
     * The array is put as given; no conversion happens here.
     */
    public static String composeDelegateArrayMsg(int respCode, JSONArray value) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(PP_KEY_RESPONSE_CODE, respCode);
            jsonObject.put(PP_KEY_VALUE, value);

            PPLog.i("compose result : " + " \n" + jsonObject.toString(4));
        } catch (JSONException e) {
            PPLog.w("composeDeleageMessage", e);
        }

        return jsonObject.toString();
    }

    /**
     * The string is interpreted by content. For example, "TRUE" becomes boolean true, "{\"a\":1}"
     * becomes a nested object, and null becomes JSON null.
     */
    public static String composeDelegateMsgWithValue(int respCode, String value) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put(PP_KEY_RESPONSE_CODE, respCode);

            if (value == null) {
                jsonObject.put(PP_KEY_VALUE, JSONObject.NULL);
            } else if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
                jsonObject.put(PP_KEY_VALUE, "true".equalsIgnoreCase(value));
            } else {
                // Anything that is not a JSON object, such as a plain word or a JSON array, throws
                // here. The message is then returned with response_code only and no value.
                JSONObject objValue = new JSONObject(value);
                jsonObject.put(PP_KEY_VALUE, objValue);
            }

            PPLog.i("compose result : " + " \n" + jsonObject.toString(4));
        } catch (JSONException e) {
            PPLog.w("composeDeleageMessage", e);
        }

        return jsonObject.toString();
    }

    /**
     * 기본적으로 성공 데이터 를 전달
     */
    public static String composeDelegateMsg(Map<String, Object> params) {
        return composeDelegateMsg(0, params);
    }

    public static void invokeOnPurchase(String storeInAppId,
                                        String tid, String productType, String payId, String developerPayload, String userPayload, String token, long purchasedTime, boolean isAlreadyPurchase) {
        // With no valid delegate, the purchase result is not delivered anywhere.
        if (isMainDelegateValid()) {
            Map<String, Object> item = Util.newMap(
                    KEY_STORE_INAPP_ID, storeInAppId, KEY_PURCHASE_TOKEN, token, KEY_TRANSACTION_ID, tid, KEY_STORE_PRODUCT_TYPE, productType, KEY_PAY_ID, payId,
                    KEY_DEVELOPER_PAYLOAD, developerPayload, KEY_USER_PAYLOAD, userPayload, KEY_PURCHASED_TIME, purchasedTime, KEY_IS_ALREADY_PURCHASED, isAlreadyPurchase);

            String jsonString = composeDelegateMsg(item);

            getMainDelegate().onPurchase(jsonString);
        }
    }

    /**
     * Reports to a callback instead of the delegate, always as success code 0. A null list gives
     * an empty array, and with a null callback nothing is built.
     */
    public static void invokeOnRetryPurchase(List<Map<String, Object>> list, PPCallback callback) {
        if (callback != null) {
            JSONArray itemList = new JSONArray();

            if (list != null) {
                for (Map<String, Object> mapItem : list) {
                    // Each item map is converted separately, so every element of the array is a
                    // JSON object.
                    itemList.put(makeData(mapItem));
                }

            }

            callback.onSuccess(composeDelegateArrayMsg(0, itemList));
        }
    }

    /**
     * 인앱 결제 아이템의 데이터 Map 구성
     */
    public static Map<String, Object> makePurchaseItem(String storeInAppId, String tid, String productType, String payId,
                                                       String developerPayload, String userPayload, String token, long purchasedTime, boolean isAlreadyPurchase) {
        // Produces the same keys as the map built in invokeOnPurchase, without composing or
        // delivering it.
        return Util.newMap(KEY_STORE_INAPP_ID, storeInAppId, KEY_PURCHASE_TOKEN, token, KEY_TRANSACTION_ID, tid, KEY_STORE_PRODUCT_TYPE, productType, KEY_PAY_ID, payId,
                KEY_DEVELOPER_PAYLOAD, developerPayload, KEY_USER_PAYLOAD, userPayload, KEY_PURCHASED_TIME, purchasedTime, KEY_IS_ALREADY_PURCHASED, isAlreadyPurchase);
    }

    /**
     * OnRetryPurchase 은 인자도 동일하고 내부에서도 동일하나 delegate에서 다르게 받도록 구분이 되야 함
     */
    public static void invokeOnRetryPurchase(String storeInAppId, String tid, String productType, String payId,
                                             String developerPayload, String userPayload, String token, long purchasedTime, boolean isAlreadyPurchase) {
        // Builds the same payload as invokeOnPurchase but hands it to onRetryPurchase, so the
        // delegate can tell the two apart.
        if (isMainDelegateValid()) {
            Map<String, Object> item = Util.newMap(
                    KEY_STORE_INAPP_ID, storeInAppId, KEY_PURCHASE_TOKEN, token, KEY_TRANSACTION_ID, tid, KEY_STORE_PRODUCT_TYPE, productType, KEY_PAY_ID, payId,
                    KEY_DEVELOPER_PAYLOAD, developerPayload, KEY_USER_PAYLOAD, userPayload, KEY_PURCHASED_TIME, purchasedTime, KEY_IS_ALREADY_PURCHASED, isAlreadyPurchase);

            String jsonString = composeDelegateMsg(item);
            getMainDelegate().onRetryPurchase(jsonString);
        }
    }

    /**
     * 구매 실패를 delegate에 전달
     */
    public static void invokeOnPurchaseFail(String storeInApp, long purchasedTime, Throwable e) {
        if (isMainDelegateValid()) {
            // The item id and time are converted to a JSONObject here so the error_params cast in
            // getErrorParamsFromAE accepts them. They take priority over error params carried by
            // the exception.
            Map<String, Object> err = Util.newMap(PP_KEY_ERR_PARAMS, makeData(Util.newMap(
                    KEY_STORE_INAPP_ID, storeInApp,
                    KEY_PURCHASED_TIME, purchasedTime)));

            String jsonString = composeDelegateMsg(e, err);

            getMainDelegate().onPurchaseFail(jsonString);
        }
    }

    /**
     * Goes to the same onPurchaseFail as invokeOnPurchaseFail. The only difference is the pay
     * limit and remaining amount inside error_params.
     */
    public static void invokeOnPurchaseFailPayLimit(String storeInApp, long purchasedTime, long payLimit, long remainingLimit, Throwable e) {
        if (isMainDelegateValid()) {
            Map<String, Object> err = Util.newMap(PP_KEY_ERR_PARAMS, makeData(Util.newMap(
                    KEY_STORE_INAPP_ID, storeInApp,
                    KEY_PURCHASED_TIME, purchasedTime, KEY_PAY_LIMIT, payLimit,
                    KEY_PAY_REMAINING_AMOUNT, remainingLimit)));

            String jsonString = composeDelegateMsg(e, err);

            getMainDelegate().onPurchaseFail(jsonString);
        }
    }
}
