/*
 * Wraps request failures as a PPException with code 200. It holds either an HTTP error response
 * with its status and error stream, or a failure to reach a URL together with its cause. When
 * there is an error stream, getErrorValue reads it into the reported JSON.
 */
package com.brareno.network.exception;

import com.google.gson.JsonObject;
import com.brareno.base.exception.PPException;
import com.brareno.base.util.PPStreamUtil;

import java.io.InputStream;

public class PPNetworkException extends PPException {
    private final static int PP_ERROR_CODE_REQUEST = 200;
    private final int mResponseCode;
    private final InputStream mErrorStream;

    public PPNetworkException(int responseCode, InputStream errorStream) {
        super(PP_ERROR_CODE_REQUEST, "Http Request Error");
        mResponseCode = responseCode;
        mErrorStream = errorStream;
    }

    public PPNetworkException(String url, Throwable t) {
        // A null cause message appears as "null" in the text; this case sets response code 0 and
        // no stream.
        super(PP_ERROR_CODE_REQUEST, url + ", " + t.getMessage(), t);
        mResponseCode = 0;
        mErrorStream = null;
    }

    @Override
    public JsonObject getErrorValue() {
        JsonObject data = super.getErrorValue();

        if (mErrorStream != null) {
            try {
                data.addProperty("response_message", PPStreamUtil.readStreamToString(mErrorStream));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return data;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public InputStream getErrorStream() {
        return mErrorStream;
    }
}
