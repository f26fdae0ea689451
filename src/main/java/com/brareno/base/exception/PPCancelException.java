/*
 * The failure reported when an SDK flow is canceled, with code 100; without a message it reads
 * "canceled".
 */
package com.brareno.base.exception;

public class PPCancelException extends PPException {
    private static final int PP_ERROR_CODE_CANCEL = 100;

    public PPCancelException() {
        super(PP_ERROR_CODE_CANCEL, "canceled");
    }

    public PPCancelException(String message) {
        super(PP_ERROR_CODE_CANCEL, message);
    }
}
