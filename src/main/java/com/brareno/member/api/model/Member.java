package com.brareno.member.api.model;

/**
 * The member profile of the SDK's modules; the fields are the older core Member's.
 */
public class Member extends com.brareno.core.model.Member {
}
