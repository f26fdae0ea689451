package com.brareno.member.api.model;

/**
 * The platform's answer to a provider sign-in: the mode to go on with (register, login, dupemail,
 * setsso), the provider's tokens, and for a known account its serial and a one-time login code;
 * userid is the id of the account already holding the e-mail.
 */
public class OAuthAuthorizeResult {
    private String mode;
    private String providerAccessToken;
    private String providerRefreshToken;
    private String offline;
    private String accountSrl;
    private String code;
    private String userid;

    public String getMode() {
        return mode;
    }

    public String getProviderAccessToken() {
        return providerAccessToken;
    }

    public String getProviderRefreshToken() {
        return providerRefreshToken;
    }

    public String getOffline() {
        return offline;
    }

    public String getAccountSrl() {
        return accountSrl;
    }

    public String getCode() {
        return code;
    }

    public String getUserid() {
        return userid;
    }
}
