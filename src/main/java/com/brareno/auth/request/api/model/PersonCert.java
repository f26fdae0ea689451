package com.brareno.auth.request.api.model;

import com.brareno.network.api.model.YN;

/**
 * Real-name certificate flags of the logged-in member: the older core PersonCert's fields, and
 * whether certification is forced and rewarded.
 */
public class PersonCert extends com.brareno.core.internal.model.PersonCert {
    // 강제 인증 여부
    private YN forceYn = null;

    // 인증 보상 여부
    private YN rewardYn = null;

    public YN getForceYn() {
        return forceYn;
    }

    public YN getRewardYn() {
        return rewardYn;
    }
}
