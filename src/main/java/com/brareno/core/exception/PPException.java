/*
 * Unchecked exception that carries only a message, so throwers need not declare it.
 */
package com.brareno.core.exception;

public class PPException extends RuntimeException {
    public PPException(String message) {
        super(message);
    }
}
