/*
 * Holds one API call for PPNetworkTask to send. The path's {name} parts are filled in by
 * PPUriUtil.applyPathParams. The same params map is then sent as the query for GET or as the body
 * for POST, so a param used in the path is sent there as well. type is what Gson uses to parse the
 * reply into a JsonResult.
 */
package com.brareno.network.request;

import com.brareno.network.model.HttpMethod;
import com.brareno.network.model.HttpScheme;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One platform API call: scheme, method, path (with {name} parts filled from the params of that
 * name), params, headers, and the type of the reply envelope.
 */
public class PPRequest<T> {
    private final HttpScheme scheme;
    private final HttpMethod method;
    private final String path;
    private final Type type;
    /**
     * Insertion order is kept, so the query lists params in the order added. Adding a key again
     * replaces its value but keeps its first position; a null value is left out of the query.
     */
    private final Map<String, Object> params = new LinkedHashMap<>();
    private final Map<String, Object> headers = new LinkedHashMap<>();

    public PPRequest(HttpScheme scheme, HttpMethod method, String path, Type type) {
        this.scheme = scheme;
        this.method = method;
        this.path = path;
        this.type = type;
    }

    /**
     * Names are upper-cased with Locale.US before valueOf, so "post" gives POST. An unknown name
     * throws IllegalArgumentException.
     */
    public PPRequest(String scheme, String method, String path, TypeToken<?> typeToken) {
        this(HttpScheme.valueOf(scheme.toUpperCase(Locale.US)), HttpMethod.valueOf(method.toUpperCase(Locale.US)), path, typeToken.getType());
    }

    public void addParam(String key, Object value) {
        params.put(key, value);
    }

    public void addHeader(String key, Object value) {
        headers.put(key, value);
    }

    public HttpScheme getScheme() {
        return scheme;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public String getPath() {
        return path;
    }

    public Type getType() {
        return type;
    }

    /**
     * Returns the live map, not a copy; changes made through it alter the request.
     */
    public Map<String, Object> getParams() {
        return params;
    }

    public Map<String, Object> getHeaders() {
        return headers;
    }
}
