package com.brareno.core.internal.request.dto;

/**
 * How a request authenticates: not at all, as the app (id headers), or as the member (access
 * token).
 */
public enum ApiAuthType {
    NO_AUTH, APP_AUTH, TOKEN_AUTH
}
