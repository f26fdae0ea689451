package com.brareno.member.model;

/**
 * How a login goes on: a silent pmang auto login, the pmang login screen, or an outside session.
 */
public enum LoginMethod {
    PMANG_AUTO_LOGIN,
    PMANG_MANUAL_LOGIN,
    EXTERN_AUTO_LOGIN
}
