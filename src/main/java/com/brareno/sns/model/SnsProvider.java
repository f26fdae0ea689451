package com.brareno.sns.model;

import com.brareno.sns.fragment.google.PPGoogleLoginFragment;

/**
 * Outside sign-in providers and the screen that runs each one's sign-in (null where the SDK has
 * none).
 */
public enum SnsProvider {
    FACEBOOK(null),
    GOOGLE(PPGoogleLoginFragment.class.getName()),
    NAVER(null);

    public final String loginFragment;

    SnsProvider(String loginFragment) {
        this.loginFragment = loginFragment;
    }
}
