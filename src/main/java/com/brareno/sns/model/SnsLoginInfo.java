package com.brareno.sns.model;

/**
 * What a provider's sign-in hands back: the provider, the app's id at the provider, the user's id
 * there, a server auth code and a token. Crosses the screen boundary as JSON.
 */
public class SnsLoginInfo {
    private final SnsProvider provider;
    private final String providerId;
    private String id;
    private String authCode;
    private String accessToken;

    public SnsLoginInfo(SnsProvider provider, String providerId) {
        this.provider = provider;
        this.providerId = providerId;
    }

    public SnsProvider getProvider() {
        return provider;
    }

    public String getProviderId() {
        return providerId;
    }

    public String getAuthCode() {
        return authCode;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
