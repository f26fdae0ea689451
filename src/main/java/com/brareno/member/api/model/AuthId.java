package com.brareno.member.api.model;

import java.io.Serializable;

/**
 * One account linked to the member's identity: its kind (PMANG, GOOGLE, NAVER, KAKAO, FB, APPLE)
 * and its id.
 */
public class AuthId implements Serializable {
    private String snsCd;
    private String pmangId;

    public String getSnsCd() {
        return snsCd;
    }

    public String getPmangId() {
        return pmangId;
    }
}
