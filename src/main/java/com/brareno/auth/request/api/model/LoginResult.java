package com.brareno.auth.request.api.model;

/**
 * The login reply of the SDK's auth module. It is the older core LoginResult (same fields, whose
 * member and personCert are this package's Member and PersonCert) plus the newbie flag.
 */
public class LoginResult extends com.brareno.core.internal.model.LoginResult {

    private boolean newbie;

    /**
     * True on the first login of a newly registered member.
     */
    public boolean isNewbie() {
        return newbie;
    }
}
