package com.brareno.core.exception;

import com.brareno.network.exception.model.ErrorCode;

/**
 * A purchase step failed on the device side; carries the error code reported to the game.
 */
public class MarketFailException extends ApiFailException {
    public MarketFailException(ErrorCode errorCode) {
        super(errorCode.code, errorCode.name());
    }

    /** A store's own error code (e.g. the payment module's). */
    public MarketFailException(String resultCode, String resultMsg) {
        super(resultCode, resultMsg);
    }
}
