/*
 * Gson model of the authorization-code response, read from the JSON keys "code" and
 * "redirect_uri".
 */
package com.brareno.auth.request.api.model;

import com.google.gson.annotations.SerializedName;

public class OpenExternalAuthResult {

    @SerializedName("code")
    private String code;

    public String getCode() {
        return code;
    }

    @SerializedName("redirect_uri")
    private String redirectUri;

    public String getRedirectUri() {
        return redirectUri;
    }

}
