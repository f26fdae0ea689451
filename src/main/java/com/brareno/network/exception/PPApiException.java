/*
 * Carries a failed API result, with its result code, message and server-reported error details, as
 * a PPException with the fixed code 300. It can be built from a code alone, from a code and
 * message, or from a whole JsonResult. A null JsonResult gives result code "999" and leaves every
 * other field null. getErrorValue adds these details to the JSON the base class produces.
 */
package com.brareno.network.exception;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brareno.base.exception.PPException;
import com.brareno.base.manager.PPGsonManager;
import com.brareno.network.api.model.JsonResult;

import java.util.Map;

public class PPApiException extends PPException {

    /**
     * Result code used when no JsonResult is available.
     */
    private static final String PP_API_ERR_UNKNOWN = "999";
    /**
     * Error code handed to PPException by every constructor.
     */
    private final static int PP_ERROR_CODE_REQUEST = 300;
    private final String mResultCode;       // 결과 코드

    private final String mResultMsg;        // 결과 메시지

    private final String mErrorHost;        // 에러 host

    private final String mErrorMessage;     // 에러 메시지

    private final String mErrorMessageDetail;                   // 에러 상세 메시지

    private final String mErrorTimestamp;    // 에러 timestamp

    private final Map<String, Object> mErrorParams;     // 에러 파라미터

    private final String mErrorEnv;                     // 에러 환경

    private final String mRespBody;                  // 에러 본문

    public PPApiException(String resultCode) {
        super(PP_ERROR_CODE_REQUEST);
        mResultCode = resultCode;
        mResultMsg = null;
        mErrorHost = null;
        mErrorMessage = null;
        mErrorMessageDetail = null;
        mErrorParams = null;
        mErrorTimestamp = null;
        mErrorEnv = null;
        mRespBody = null;
    }

    public PPApiException(String resultCode, String resultMsg) {
        super(PP_ERROR_CODE_REQUEST);
        mResultCode = resultCode;
        mResultMsg = resultMsg;
        mErrorHost = null;
        mErrorMessage = null;
        mErrorMessageDetail = null;
        mErrorParams = null;
        mErrorTimestamp = null;
        mErrorEnv = null;
        mRespBody = null;
    }

    /**
     * Copies each error field from the parsed API result, including the raw response body.
     */
    public PPApiException(JsonResult<?> jsonResult) {
        super(PP_ERROR_CODE_REQUEST);

        if (jsonResult != null) {
            mResultCode = jsonResult.getResultCode();

            mResultMsg = jsonResult.getResultMsg();

            mErrorHost = jsonResult.getErrorHost();

            mErrorMessage = jsonResult.getErrorMessage();

            mErrorMessageDetail = jsonResult.getErrorMessageDetail();

            mErrorParams = jsonResult.getErrorParams();

            mErrorTimestamp = jsonResult.getErrorTimestamp();

            mErrorEnv = jsonResult.getErrorEnv();

            mRespBody = jsonResult.getRespBody();

        } else {
            // A null result still gives a non-null result code.
            mResultCode = PP_API_ERR_UNKNOWN;

            mResultMsg = null;

            mErrorHost = null;

            mErrorMessage = null;

            mErrorMessageDetail = null;

            mErrorParams = null;

            mErrorTimestamp = null;

            mErrorEnv = null;

            mRespBody = null;
        }
    }

    @Override
    public JsonObject getErrorValue() {
        // Adds to the base class's JSON; null string fields become JSON nulls, and the response
        // body is not included.
        JsonObject data = super.getErrorValue();

        data.addProperty("result_code", mResultCode);

        data.addProperty("result_msg", mResultMsg);

        data.addProperty("error_host", mErrorHost);

        data.addProperty("error_message", mErrorMessage);

        data.addProperty("error_message_detail", mErrorMessageDetail);

        // The params map is turned into text by the shared Gson manager and parsed back, so it
        // nests as a JSON value rather than a quoted string.
        data.add("error_params", JsonParser.parseString(PPGsonManager.getInstance().toJson(mErrorParams)));

        data.addProperty("error_timestamp", mErrorTimestamp);

        data.addProperty("error_env", mErrorEnv);

        return data;
    }

    public String getResultCode() {
        return mResultCode;
    }

    public String getResultMsg() {
        return mResultMsg;
    }

    public String getErrorHost() {
        return mErrorHost;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public String getErrorMessageDetail() {
        return mErrorMessageDetail;
    }

    /**
     * Returns the stored map directly, so changes to it show up in later getErrorValue calls.
     */
    public Map<String, Object> getErrorParams() {
        return mErrorParams;
    }

    public String getErrorTimestamp() {
        return mErrorTimestamp;
    }

    public String getErrorEnv() {
        return mErrorEnv;
    }

    public String getRespBody() {
        return mRespBody;
    }
}
