package com.brareno.base.exception;

import com.google.gson.JsonObject;

/**
 * Error reported to SDK callbacks. It travels in Intent extras, so it stays Serializable.
 */
public class PPException extends RuntimeException {
    private final int code;

    public PPException(int code) {
        this.code = code;
    }

    public PPException(int code, String message) {
        super(message);
        this.code = code;
    }

    public PPException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    /**
     * Without a message of its own, the failure's value (its code and what subclasses add).
     */
    @Override
    public String getMessage() {
        return super.getMessage() != null ? super.getMessage() : getErrorValue().toString();
    }

    public int getCode() {
        return code;
    }

    /**
     * A new object on each call; subclasses add their own fields to it.
     */
    public JsonObject getErrorValue() {
        JsonObject data = new JsonObject();
        data.addProperty("code", code);
        data.addProperty("message", super.getMessage());
        return data;
    }
}
