package com.brareno.core.exception;

/**
 * An older-core request did not finish within its timeout.
 */
public class TimeoutException extends Exception {
    public TimeoutException(String message) {
        super(message);
    }
}
