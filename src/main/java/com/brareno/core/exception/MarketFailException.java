package com.brareno.core.exception;

import com.brareno.network.exception.model.ErrorCode;

/**
 * A purchase step failed on the device side; carries the error code reported to the game.
 */
public class MarketFailException extends ApiFailException {
    public MarketFailException(ErrorCode errorCode) {
        super(errorCode.code, errorCode.name());
    }
}
