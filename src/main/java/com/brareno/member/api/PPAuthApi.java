/*
 * Builds the identity requests and sends them with PPNetwork.requestCallback, returning the
 * network task. The auth-info request is a PPRequestAuth, tied to the member's login. The password
 * reset is a PPRequestApp and names the identity with the token taken from that auth info.
 */
package com.brareno.member.api;

import com.brareno.app.request.PPRequestApp;
import com.brareno.auth.request.PPRequestAuth;
import com.brareno.base.callback.PPCallback;
import com.brareno.member.api.model.AuthInfo;
import com.brareno.network.PPNetwork;
import com.brareno.network.api.model.JsonResult;
import com.brareno.network.model.HttpMethod;
import com.brareno.network.model.HttpScheme;
import com.brareno.network.request.PPRequest;
import com.brareno.network.task.PPNetworkTask;
import com.google.gson.reflect.TypeToken;

/**
 * Requests on the member's identity (CI): its status and linked accounts, and the password reset
 * it allows.
 */
public class PPAuthApi {

    private PPAuthApi() {
    }

    /**
     * The reply's AuthInfo holds the token that requestPasswordReset needs.
     */
    public static PPNetworkTask<AuthInfo> requestMemberAuthInfo(PPCallback<AuthInfo> callback) {
        return PPNetwork.requestCallback(new PPRequestAuth<AuthInfo>(HttpScheme.HTTPS, HttpMethod.GET, "/accounts/auth_info",
                new TypeToken<JsonResult<AuthInfo>>() { }.getType()), callback);
    }

    /**
     * @param token the identity token of {@link AuthInfo#getToken()}
     */
    public static PPNetworkTask<Boolean> requestPasswordReset(String token, String id, String pw, PPCallback<Boolean> callback) {
        PPRequest<Boolean> req = new PPRequestApp<>(HttpScheme.HTTPS, HttpMethod.POST, "/accounts/password_reset",
                new TypeToken<JsonResult<Boolean>>() { }.getType());
        req.addParam("token", token);
        req.addParam("id", id);
        // The new password goes as a POST param named password, next to the account id it is for.
        req.addParam("password", pw);
        return PPNetwork.requestCallback(req, callback);
    }
}
