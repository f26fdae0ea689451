package com.brareno.member.model;

import com.brareno.auth.request.api.model.LoginResult;

import java.io.Serializable;

/**
 * The outcome of an account screen: the login it ended with (null when the account stayed as it
 * was), or a logout.
 */
public class PPAccount implements Serializable {
    private final LoginResult loginResult;
    private final boolean logout;

    public PPAccount() {
        this(null, false);
    }

    public PPAccount(boolean logout) {
        this(null, logout);
    }

    public PPAccount(LoginResult loginResult) {
        this(loginResult, false);
    }

    private PPAccount(LoginResult loginResult, boolean logout) {
        this.loginResult = loginResult;
        this.logout = logout;
    }

    public LoginResult getLoginResult() {
        return loginResult;
    }

    public boolean isLogout() {
        return logout;
    }
}
