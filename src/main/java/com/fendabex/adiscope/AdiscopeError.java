/*
 * Fixed error constants, each a code and a description with no trace id, plus a Builder that
 * copies one of them into a new object carrying a trace id. Instances are immutable and are only
 * made in this class, and copies keep their code, so equal codes mean the same kind of error.
 */
package com.fendabex.adiscope;

/**
 * An error reported to the app's listeners: a code, its description and, for errors built from a
 * server answer, the trace id of that request.
 */
public class AdiscopeError {
    public static final AdiscopeError INTERNAL_ERROR = new AdiscopeError(0, "Internal error", null);
    public static final AdiscopeError MEDIATION_ERROR = new AdiscopeError(1, "Mediation error", null);
    public static final AdiscopeError SERVER_SETTING_ERROR = new AdiscopeError(3, "Server setting error", null);
    public static final AdiscopeError INVALID_REQUEST = new AdiscopeError(4, "Invalid request", null);
    public static final AdiscopeError NETWORK_ERROR = new AdiscopeError(5, "Network error", null);
    public static final AdiscopeError NO_FILL = new AdiscopeError(6, "No fill", null);
    public static final AdiscopeError TIME_LIMIT = new AdiscopeError(7, "Time limit", null);
    public static final AdiscopeError NOT_INITIALIZED = new AdiscopeError(8, "Not initialized", null);
    public static final AdiscopeError SHOW_CALLED_BEFORE_LOAD = new AdiscopeError(9, "Show called before load", null);
    public static final AdiscopeError TIME_OUT = new AdiscopeError(10, "Time out", null);
    public static final AdiscopeError INSUFFICIENT_MEMORY = new AdiscopeError(11, "Insufficient memory", null);
    public static final AdiscopeError GOOGLE_FAMILY_ERROR = new AdiscopeError(12, "Google family policy error", null);

    private final int code;
    private final String description;
    private final String xb3TraceId;

    /**
     * Private, so only the constants and the Builder create errors. A Builder copy is a new
     * object, so compare errors by getCode and not by == against a constant.
     */
    private AdiscopeError(int code, String description, String xb3TraceId) {
        this.code = code;
        this.description = description;
        this.xb3TraceId = xb3TraceId;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public String getXb3TraceId() {
        return xb3TraceId;
    }

    @Override
    public String toString() {
        // The trace id part is left out when it is null: NO_FILL prints "AdiscopeError{code=6,
        // description=No fill}".
        return "AdiscopeError{code=" + code + ", description=" + description
                + (xb3TraceId == null ? "" : ", xb3TraceId=" + xb3TraceId) + "}";
    }

    /**
     * Makes a copy of one of the constants carrying a trace id.
     */
    public static class Builder {
        private String xb3TraceId;

        public Builder xb3TraceId(String xb3TraceId) {
            this.xb3TraceId = xb3TraceId;
            return this;
        }

        /**
         * Takes the code and description from the given error and the trace id from this builder.
         * If xb3TraceId was never called, the copy has a null trace id, like the constants.
         */
        public AdiscopeError build(AdiscopeError error) {
            return new AdiscopeError(error.code, error.description, xb3TraceId);
        }
    }
}
