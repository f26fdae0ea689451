/*
 * Carries an API result's code and message, plus the error details read from the JsonResult when
 * built from one. The exception's message is the code and the message joined by a space.
 */
package com.brareno.core.exception;

import com.brareno.network.api.model.JsonResult;

import java.util.Map;

/**
 * The older API answered with a result_code other than OK.
 */
public class ApiFailException extends RuntimeException {
    public final String resultCode;
    public final String resultMsg;
    private Map<String, Object> errorParams;
    private String errorHost;
    private String errorTimestamp;
    private String errorMessage;

    public ApiFailException(JsonResult<?> result) {
        this(result.getResultCode(), result.getResultMsg());
        errorParams = result.getErrorParams();
        errorHost = result.getErrorHost();
        errorTimestamp = result.getErrorTimestamp();
        errorMessage = result.getErrorMessage();
    }

    /**
     * Subclasses can build one from a code and message alone; the error detail fields then stay
     * null.
     */
    protected ApiFailException(String resultCode, String resultMsg) {
        super(resultCode + " " + resultMsg);
        this.resultCode = resultCode;
        this.resultMsg = resultMsg;
    }

    public Map<String, Object> getErrorParams() {
        return errorParams;
    }

    public String getErrorHost() {
        return errorHost;
    }

    public String getErrorTimestamp() {
        return errorTimestamp;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
