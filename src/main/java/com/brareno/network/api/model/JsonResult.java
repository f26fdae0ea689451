/*
 * Models the reply envelope of the platform API, filled by Gson. PPNetworkTask parses each reply
 * body into it using the type its PPRequest carries, then stores the raw body. It compares
 * resultCode with ErrorCode.API_OK.code and either returns value or throws a PPApiException built
 * from the whole envelope, so the error fields travel with that exception.
 */
package com.brareno.network.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * The platform API reply envelope; value holds the result when result_code is OK.
 */
public class JsonResult<T> {
    /**
     * Any code other than "00" is a failure, including a reply with no result_code at all, since
     * the comparison is "00".equals(resultCode).
     */
    @SerializedName("result_code")
    private String resultCode;
    @SerializedName("result_msg")
    private String resultMsg;
    /**
     * Gson can only build T if the full parameterized type, such as a TypeToken's type, is passed
     * to fromJson; with a raw type, value would hold generic maps instead.
     */
    @SerializedName("value")
    private T value;
    @SerializedName("error_host")
    private String errorHost;
    @SerializedName("error_message")
    private String errorMessage;
    @SerializedName("error_message_detail")
    private String errorMessageDetail;
    @SerializedName("error_params")
    private Map<String, Object> errorParams;
    @SerializedName("error_timestamp")
    private String errorTimestamp;
    @SerializedName("error_env")
    private String errorEnv;

    /**
     * Gson skips transient fields by default, so this is never read from or written to JSON.
     * PPNetworkTask sets it to the raw reply after parsing.
     */
    private transient String respBody;

    public JsonResult() {
    }

    /**
     * Builds an envelope in code; value and errorEnv stay null.
     */
    public JsonResult(String resultCode, String resultMsg, Map<String, Object> errorParams, String errorHost,
                      String errorTimestamp, String errorMessage, String errorMessageDetail) {
        this.resultCode = resultCode;
        this.resultMsg = resultMsg;
        this.errorParams = errorParams;
        this.errorHost = errorHost;
        this.errorTimestamp = errorTimestamp;
        this.errorMessage = errorMessage;
        this.errorMessageDetail = errorMessageDetail;
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    public T getValue() {
        return value;
    }

    public String getErrorHost() {
        return errorHost;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorMessageDetail() {
        return errorMessageDetail;
    }

    public Map<String, Object> getErrorParams() {
        return errorParams;
    }

    public String getErrorTimestamp() {
        return errorTimestamp;
    }

    public String getErrorEnv() {
        return errorEnv;
    }

    public String getRespBody() {
        return respBody;
    }

    public void setRespBody(String respBody) {
        this.respBody = respBody;
    }
}
