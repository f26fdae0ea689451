package com.brareno.app.request;

import com.brareno.app.PPApp;
import com.brareno.network.model.HttpMethod;
import com.brareno.network.model.HttpScheme;
import com.brareno.network.request.PPRequest;

import java.lang.reflect.Type;

/**
 * A request made in the name of the app (no member token): it carries the app id.
 */
public class PPRequestApp<T> extends PPRequest<T> {
    public PPRequestApp(HttpScheme scheme, HttpMethod method, String path, Type type) {
        super(scheme, method, path, type);
        addParam("app_id", PPApp.getAppId());
    }
}
