package com.brareno.member.api.model;

/**
 * The outside provider the logged-in member signs in with ("ssoYn" Y), if any.
 */
public class OAuthProviderResult {
    private String ssoYn;
    private String provider;

    public String getSsoYn() {
        return ssoYn;
    }

    public String getProvider() {
        return provider;
    }
}
