package com.brareno.base.exception;

/**
 * A request that got no answer in time; callers offer a retry, as for a network error.
 */
public class PPTimeoutException extends PPException {
    private static final int PP_ERROR_CODE_TIMEOUT = 400;

    public PPTimeoutException(String message) {
        super(PP_ERROR_CODE_TIMEOUT, message);
    }
}
