package com.brareno.core.internal.model;

import java.io.Serializable;

/**
 * An SNS account linked to the member (one entry of the login reply's sns_infos).
 */
public class SnsRegInfo implements Serializable {
    private String snsUserId;
    private String snsName;

    public String getSnsUserId() {
        return snsUserId;
    }

    public String getSnsName() {
        return snsName;
    }
}
