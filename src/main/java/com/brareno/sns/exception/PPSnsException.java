/*
 * A provider's sign-in failure, always under error code 600.
 */
package com.brareno.sns.exception;

import com.brareno.base.exception.PPException;
import com.brareno.sns.model.SnsProvider;

/**
 * A provider's sign-in failed.
 */
public class PPSnsException extends PPException {
    private static final int PP_ERROR_CODE_SNS = 600;

    public PPSnsException(SnsProvider provider, String message) {
        // For example, GOOGLE gives "[GOOGLE] sign-in is not supported".
        super(PP_ERROR_CODE_SNS, "[" + provider + "] " + message);
    }
}
