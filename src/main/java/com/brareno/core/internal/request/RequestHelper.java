/*
 * Turns a failed API result into the matching exception.
 */
package com.brareno.core.internal.request;

import com.brareno.core.exception.ApiFailException;
import com.brareno.core.exception.TokenExpiredException;
import com.brareno.network.api.model.JsonResult;
import com.brareno.network.exception.model.ErrorCode;

public class RequestHelper {
	private RequestHelper() {
	}

	/**
	 * Never returns normally: the expired-access-token code raises TokenExpiredException and every
	 * other code raises ApiFailException, so callers check for success first.
	 */
	public static void processError(final JsonResult result) {
		if (result.getResultCode().equals(ErrorCode.API_ERR_AUTH_ACCESS_TOKEN.code)) {
			// token expired
			throw new TokenExpiredException(result);
		} else {
			throw new ApiFailException(result);
		}
	}
}
