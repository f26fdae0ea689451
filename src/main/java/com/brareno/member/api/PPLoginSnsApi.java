package com.brareno.member.api;

import com.brareno.auth.request.PPRequestAuth;
import com.brareno.base.callback.PPCallback;
import com.brareno.member.api.model.OAuthProviderResult;
import com.brareno.network.PPNetwork;
import com.brareno.network.api.model.JsonResult;
import com.brareno.network.model.HttpMethod;
import com.brareno.network.model.HttpScheme;
import com.brareno.network.task.PPNetworkTask;
import com.google.gson.reflect.TypeToken;

/**
 * Requests of accounts that sign in through an outside provider (SNS).
 */
public class PPLoginSnsApi {

    private PPLoginSnsApi() {
    }

    /**
     * The provider of the logged-in member's account and whether it signs in by its SSO.
     */
    public static PPNetworkTask<OAuthProviderResult> requestProviderBySSO(PPCallback<OAuthProviderResult> callback) {
        return PPNetwork.requestCallback(new PPRequestAuth<OAuthProviderResult>(HttpScheme.HTTPS, HttpMethod.GET, "/accounts/sso/provider",
                new TypeToken<JsonResult<OAuthProviderResult>>() { }.getType()), callback);
    }
}
