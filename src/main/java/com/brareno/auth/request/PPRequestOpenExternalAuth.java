/*
 * Builds the authorization-code POST used by PPAuthImpl's external-web login. It sends the
 * redirect URI together with the app credentials, and its response is parsed into
 * OpenExternalAuthResult.
 */
package com.brareno.auth.request;

import com.google.gson.reflect.TypeToken;
import com.brareno.app.PPApp;
import com.brareno.auth.request.api.model.OpenExternalAuthResult;
import com.brareno.network.api.model.JsonResult;
import com.brareno.network.model.HttpMethod;
import com.brareno.network.model.HttpScheme;

public class PPRequestOpenExternalAuth extends PPRequestAuth<OpenExternalAuthResult> {

    private static final String API_PATH = "/oauth2/authorization-code";

    /**
     * @param redirectUri 외부 웹 URL
     */
    public PPRequestOpenExternalAuth(String redirectUri) {
        super(HttpScheme.HTTPS, HttpMethod.POST, API_PATH, new TypeToken<JsonResult<OpenExternalAuthResult>>() {
        }.getType());

        // Parameters are sent under redirect_uri, app_id, app_key and app_secret, with the last
        // three read from PPApp.
        addParam("redirect_uri", redirectUri);
        addParam("app_id", PPApp.getAppId());
        addParam("app_key", PPApp.getAppKey());
        addParam("app_secret", PPApp.getAppSecret());
    }
}
