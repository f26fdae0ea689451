package com.brareno.core.exception;

import com.brareno.network.api.model.JsonResult;

/**
 * The access token sent with a request is no longer valid.
 */
public class TokenExpiredException extends ApiFailException {
    public TokenExpiredException(JsonResult<?> result) {
        super(result);
    }
}
