/*
 * Start-up failure with code 500 that always carries the given message.
 */
package com.brareno.base.exception;

public class PPInitException extends PPException {
    private static final int PP_ERROR_CODE_INIT = 500;

    public PPInitException(String message) {
        super(PP_ERROR_CODE_INIT, message);
    }
}
