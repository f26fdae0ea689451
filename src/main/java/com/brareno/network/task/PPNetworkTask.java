/*
 * Sends one request and turns the reply into its value. doWork builds the URL from the current
 * server, the filled path and, for GET, the query. It drives PPHttpClient through create,
 * configure, headers, the POST body, connect, read and disconnect, then parses the body. Failures
 * surface as PPException subclasses for the callback.
 */
package com.brareno.network.task;

import android.net.Uri;
import android.text.TextUtils;

import com.brareno.base.callback.PPCallback;
import com.brareno.base.exception.PPException;
import com.brareno.base.manager.PPGsonManager;
import com.brareno.base.task.PPWorkTask;
import com.brareno.network.PPHttpClient;
import com.brareno.network.api.model.JsonResult;
import com.brareno.network.exception.PPApiException;
import com.brareno.network.exception.PPNetworkException;
import com.brareno.network.exception.model.ErrorCode;
import com.brareno.network.model.HttpMethod;
import com.brareno.network.request.PPRequest;
import com.brareno.network.util.PPUriUtil;
import com.google.gson.JsonParseException;

/**
 * Sends one PPRequest with PPHttpClient and unwraps the reply envelope: an OK result_code gives
 * its value, another code a PPApiException, a transport failure a PPNetworkException.
 */
public class PPNetworkTask<T> extends PPWorkTask<T, PPCallback<T>> {
    private final PPRequest<?> request;

    public PPNetworkTask(PPRequest<?> request, PPCallback<T> callback) {
        super(callback);
        this.request = request;
    }

    @Override
    protected T doWork() throws PPException {
        String url = PPUriUtil.makeApiUrl(request.getScheme(), PPUriUtil.applyPathParams(request.getPath(), request.getParams()));
        String query = PPUriUtil.appendUrlParam(request.getParams());
        // The query is built for every request but appended only for GET; an empty query adds no
        // "?".
        if (request.getMethod() == HttpMethod.GET && !TextUtils.isEmpty(query)) {
            url += "?" + query;
        }

        PPHttpClient client = new PPHttpClient();
        String body;
        try {
            client.create(Uri.parse(url));
            client.configure(request.getMethod().name());
            client.setHeader(request.getHeaders());
            if (request.getMethod() == HttpMethod.POST) {
                // For POST, the params are written as the body before connect.
                client.writePostParam(request.getParams());
            }
            client.connect();
            body = client.readResponse();
            client.disconnect();
        } catch (PPException e) {
            throw e;
        } catch (Throwable t) {
            throw new PPNetworkException(url, t);
        }
        return parse(url, body);
    }

    /**
     * parse declares no checked exceptions, so the exceptions it throws are unchecked.
     */
    @SuppressWarnings("unchecked")
    private T parse(String url, String body) {
        JsonResult<T> result;
        try {
            result = PPGsonManager.getInstance().fromJson(body, request.getType());
        } catch (JsonParseException e) {
            // A body that isn't valid JSON for the type counts as a transport failure, not an API
            // error.
            throw new PPNetworkException(url, e);
        }
        if (result == null) {
            // A null parse result becomes an API error with no envelope.
            throw new PPApiException((JsonResult<?>) null);
        }
        // Set before the code check, so the PPApiException also carries the raw body.
        result.setRespBody(body);
        if (!ErrorCode.API_OK.code.equals(result.getResultCode())) {
            throw new PPApiException(result);
        }
        // On OK the value is returned as is and may be null.
        return result.getValue();
    }
}
