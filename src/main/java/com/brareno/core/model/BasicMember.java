package com.brareno.core.model;

import java.io.Serializable;

/**
 * The member id every member profile carries.
 */
public class BasicMember implements Serializable {
    private long memberId;

    public long getMemberId() {
        return memberId;
    }
}
