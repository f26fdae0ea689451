package com.brareno.member.api.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The member's identity (CI) status: the accounts linked to the identity, how many it may have,
 * whether adult (identity) certification must come first, and the token that proves the identity
 * for a password reset.
 */
public class AuthInfo implements Serializable {
    private String token;
    private List<AuthId> pmangids;
    private String ciStatus;
    private int limitCount;
    private boolean requireAdultAuth;

    public String getToken() {
        return token;
    }

    public List<AuthId> getPmangids() {
        return pmangids;
    }

    /**
     * The linked pmang ids alone, as the older screens list them.
     */
    public List<String> getPmangidList() {
        List<String> ids = new ArrayList<>();
        if (pmangids != null) {
            for (AuthId authId : pmangids) {
                if ("PMANG".equals(authId.getSnsCd())) {
                    ids.add(authId.getPmangId());
                }
            }
        }
        return ids;
    }

    public String getCiStatus() {
        return ciStatus;
    }

    public int getLimitCount() {
        return limitCount;
    }

    public boolean isRequireAdultAuth() {
        return requireAdultAuth;
    }
}
