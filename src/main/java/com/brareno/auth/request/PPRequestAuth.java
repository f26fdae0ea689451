package com.brareno.auth.request;

import com.brareno.auth.PPAuth;
import com.brareno.network.model.HttpMethod;
import com.brareno.network.model.HttpScheme;
import com.brareno.network.request.PPRequest;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * A request made in the name of the logged-in member: it carries the member's access token.
 */
public class PPRequestAuth<T> extends PPRequest<T> {
    public PPRequestAuth(HttpScheme scheme, HttpMethod method, String path, Type type) {
        super(scheme, method, path, type);
        addParam("access_token", PPAuth.Factory.getInstance().getAccessToken());
    }

    public PPRequestAuth(String scheme, String method, String path, TypeToken<?> typeToken) {
        super(scheme, method, path, typeToken);
        addParam("access_token", PPAuth.Factory.getInstance().getAccessToken());
    }
}
