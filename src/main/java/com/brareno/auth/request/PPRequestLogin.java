package com.brareno.auth.request;

import com.brareno.app.PPApp;
import com.brareno.device.PPDevice;
import com.brareno.network.request.PPRequest;
import com.google.gson.reflect.TypeToken;

/**
 * A login request: made in the name of the app, from this device (app id and udid).
 */
public class PPRequestLogin<T> extends PPRequest<T> {
    public PPRequestLogin(String scheme, String method, String path, TypeToken<?> typeToken) {
        super(scheme, method, path, typeToken);
        addParam("app_id", PPApp.getAppId());
        addParam("udid", PPDevice.Factory.getInstance().getUdid());
    }
}
