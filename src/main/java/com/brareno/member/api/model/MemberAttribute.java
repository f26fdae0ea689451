package com.brareno.member.api.model;

/**
 * Member fields whose format the screens check before sending.
 */
public enum MemberAttribute {
    EMAIL,
    PASSWORD
}
