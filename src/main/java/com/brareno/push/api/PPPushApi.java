package com.brareno.push.api;

import com.brareno.auth.request.PPRequestAuth;
import com.brareno.base.callback.PPCallback;
import com.brareno.network.PPNetwork;
import com.brareno.network.api.model.JsonResult;
import com.brareno.network.model.HttpMethod;
import com.brareno.network.model.HttpScheme;
import com.google.gson.reflect.TypeToken;

/**
 * The logged-in member's consent to server pushes, kept by the platform.
 */
public class PPPushApi {

    /** Sets the consent; the callback gets the consent the platform now holds. */
    public static void updatePushAllow(boolean allow, PPCallback<Boolean> callback) {
        PPRequestAuth<Boolean> request = new PPRequestAuth<>(HttpScheme.HTTPS, HttpMethod.POST, "/push/allow",
                new TypeToken<JsonResult<Boolean>>() { }.getType());
        request.addParam("allow_yn", allow ? "Y" : "N");
        PPNetwork.requestCallback(request, callback);
    }

    public static void requestPushAllow(PPCallback<Boolean> callback) {
        PPNetwork.requestCallback(new PPRequestAuth<Boolean>(HttpScheme.HTTPS, HttpMethod.GET, "/push/allow",
                new TypeToken<JsonResult<Boolean>>() { }.getType()), callback);
    }
}
