package com.brareno.core.exception;

import org.apache.http.StatusLine;

import java.io.IOException;

/**
 * The HTTP request failed: a status other than 200, or no connection (408).
 */
public class RequestFailException extends IOException {
    public final StatusLine statusLine;

    public RequestFailException(StatusLine statusLine) {
        super(statusLine.getStatusCode() + " " + statusLine.getReasonPhrase());
        this.statusLine = statusLine;
    }
}
