package com.fendabex.adiscope.util.nrest;

/**
 * An HTTP answer: the status code, the converted body of a 2xx answer, the raw text of any other.
 */
public class Response<T> {
    private final int code;
    private final T body;
    private final String errorBody;

    Response(int code, T body, String errorBody) {
        this.code = code;
        this.body = body;
        this.errorBody = errorBody;
    }

    public int code() {
        return code;
    }

    public boolean isSuccessful() {
        return code >= 200 && code < 300;
    }

    public T body() {
        return body;
    }

    public String errorBody() {
        return errorBody;
    }
}
