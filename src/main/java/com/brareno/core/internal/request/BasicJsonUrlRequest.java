/*
 * Describes one JSON API call, turns it into an Apache HttpClient request and decodes the reply.
 * generateReq builds either a GET with a URL-encoded query string or a UTF-8 form-encoded POST
 * from the parameter map. The shared static handler rejects any non-200 status and returns the
 * body as a string, which handleResponse parses into a JsonResult of the configured type. It
 * passes non-OK result codes to RequestHelper.processError and returns the wrapped value. All
 * fields are final, so an instance does not change after construction.
 */
package com.brareno.core.internal.request;

import com.brareno.core.LogLevel;
import com.brareno.core.exception.RequestFailException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.LoginResult;
import com.brareno.core.internal.request.dto.ApiAuthType;
import com.brareno.network.api.model.JsonResult;
import com.brareno.core.internal.util.PPLog;
import com.brareno.core.internal.util.Util;
import com.brareno.network.exception.model.ErrorCode;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class BasicJsonUrlRequest<T> implements UrlRequest {
    final String url;

    /**
     * Must describe the whole JsonResult wrapper, for example JsonResult<LoginResult>, not just T,
     * because Gson parses the entire body with it.
     */
    final Type type;

    final ApiAuthType authType;
    final boolean isStatic;


    private static final String utf8 = "utf-8";

    /**
     * Holds no fields of its own, so this single instance is shared by every request of this
     * class.
     */
    private static ResponseHandler<String> handler = new ResponseHandler<String>() {
        @Override
        public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
            // Only exactly 200 passes; 201, 204 or any other status that reaches here throws
            // RequestFailException carrying the status line.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                PPLog.w("pplus_network", "http response invalid in basic json url req:" + response.getStatusLine().getStatusCode());
                throw new RequestFailException(response.getStatusLine());
            }

            return EntityUtils.toString(response.getEntity());
        }
    };
    final RequestScheme scheme;

    final HttpMethod method;

    public T handleResponse(String respBody) throws Exception {

        if (PPCore.isLoggable(LogLevel.DEBUG) || PPLog.checkForcedDebugMode())
            PPLog.printRemovedSecureLog(respBody);

        // For JsonResult<LoginResult>, the first type argument matches, so the raw body is stored
        // in PPCore before parsing; a plain Class type skips this step.
        if (type instanceof ParameterizedType) {
            Type[] types = ((ParameterizedType) type).getActualTypeArguments();

            if (types[0] != null && types[0].equals(LoginResult.class)) {
                PPCore.getInstance().setJsonLoginResult(respBody);
            }
        }

        JsonResult<T> resultObj = Util.getGson().fromJson(respBody, type);

        // Attaches the raw text to the parsed result before the result code is checked.
        resultObj.setRespBody(respBody);

        // Any code other than API_OK goes to RequestHelper.processError, and the value is returned
        // only if that call returns normally.
        if (!resultObj.getResultCode().equals(ErrorCode.API_OK.code)) {
            RequestHelper.processError(resultObj);
        }

        return resultObj.getValue();
    }

    @Override
    public Object handleResponse(Object respBody) throws Exception {
        return handleResponse((String) respBody);
    }

    BasicJsonUrlRequest(RequestScheme scheme, HttpMethod method, String url, Type type, ApiAuthType authType) {
        this.scheme = scheme;
        this.method = method;
        this.url = url;
        this.type = type;
        this.authType = authType;
        // The five-argument form always marks the request as non-static.
        this.isStatic = false;
    }

    BasicJsonUrlRequest(RequestScheme scheme, HttpMethod method, String url, Type type, ApiAuthType authType, boolean isStatic) {
        this.scheme = scheme;
        this.method = method;
        this.url = url;
        this.type = type;
        this.authType = authType;
        this.isStatic = isStatic;
    }

    @Override
    public HttpUriRequest generateReq(Map params, String urlPrefix) {

        HttpUriRequest req = null;

        String fullUrl = Util.applyPathParam(urlPrefix + url, params, true);

        // For any method other than GET or POST, req stays null and null is returned.
        if (method == HttpMethod.GET) {
            req = new HttpGet(appendParam(fullUrl, params));
        } else if (method == HttpMethod.POST) {
            HttpPost postReq = new HttpPost(fullUrl);

            // A null map is treated as empty, which gives a POST with an empty form body.
            Map<String, ? super Object> map = params == null ? new HashMap() : params;

            List<NameValuePair> pairs = new ArrayList<NameValuePair>();
            for (Map.Entry<String, ?> e : map.entrySet()) {
                Object val = e.getValue();
                // A null value becomes a pair with a null value rather than being dropped.
                pairs.add(new BasicNameValuePair(e.getKey(), val == null ? null : val.toString()));

                // Keys flagged by Util.isSecureAttribute are logged as *** instead of their value.
                PPLog.d("pplus_network", "post req pairs:" + e.getKey() + "/" + (Util.isSecureAttribute(e.getKey()) ? "***" : (val == null ? null : val.toString())));
            }

            try {
                postReq.setEntity(new UrlEncodedFormEntity(pairs, utf8));
            } catch (UnsupportedEncodingException e) {
                PPLog.w("pplus_network", "generate post request failed", e);
            }

            req = postReq;
        }

        return req;
    }

    /**
     * Keys are appended as they are, while each value is converted with toString and URL-encoded
     * as UTF-8.
     */
    private String appendParam(String fullUrl, Map<String, Object> paramMap) {
        StringBuilder sb = new StringBuilder(fullUrl);

        sb.append("?");

        for (Map.Entry<String, Object> e : paramMap.entrySet()) {
            try {
                // A pair whose encoding throws is logged and skipped, and the remaining pairs are
                // still appended.
                sb.append(e.getKey() + "=" + URLEncoder.encode(e.getValue().toString(), utf8) + "&");
            } catch (UnsupportedEncodingException e1) {
                PPLog.w("pplus_network", "parameter url encode failed", e1);
            }
        }

        // Drops the last character: either the trailing & after the final pair or the ? itself
        // when the map is empty, so {q: "a b"} gives url?q=a+b and {} gives plain url.
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }


    @Override
    public String getRawUrl() {
        return url;
    }

    @Override
    public ResponseHandler<String> getResponseHandler() {
        return handler;
    }


    @Override
    public ApiAuthType getAuthType() {
        return authType;
    }

    @Override
    public boolean isExternalRequest() {
        return false;
    }

    @Override
    public RequestScheme getScheme() {
        return scheme;
    }


    @Override
    public boolean isStaticRequest() {
        return this.isStatic;
    }
}
