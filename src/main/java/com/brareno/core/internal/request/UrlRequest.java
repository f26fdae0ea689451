package com.brareno.core.internal.request;

import com.brareno.core.internal.request.dto.ApiAuthType;

import java.util.Map;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * One kind of request of the older core: builds the HTTP request from the params, reads the HTTP
 * response into Response and turns that into the Result the callback gets.
 */
public interface UrlRequest<Result, Response> {
    HttpUriRequest generateReq(Map<String, ? super Object> params, String urlPrefix);

    ResponseHandler<Response> getResponseHandler();

    Result handleResponse(Response response) throws Exception;

    String getRawUrl();

    ApiAuthType getAuthType();

    boolean isExternalRequest();

    RequestScheme getScheme();

    boolean isStaticRequest();
}
