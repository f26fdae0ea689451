package com.brareno.core.model;

import java.io.Serializable;

/**
 * What every member view has: the member id and the nickname.
 */
public class BasicMember implements Serializable {

    private long memberId;
    private String nickname;

    public long getMemberId() {
        return memberId;
    }

    public void setMemberId(long memberId) {
        this.memberId = memberId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
}
