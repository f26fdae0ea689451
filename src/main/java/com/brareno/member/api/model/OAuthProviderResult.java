package com.brareno.member.api.model;

import java.io.Serializable;

/**
 * The outside provider the member's account signs in with, and whether it signs in by that
 * provider's single sign-on ("Y"/"N").
 */
public class OAuthProviderResult implements Serializable {
    private String ssoYn;
    private String provider;

    public String getSsoYn() {
        return ssoYn;
    }

    public String getProvider() {
        return provider;
    }
}
