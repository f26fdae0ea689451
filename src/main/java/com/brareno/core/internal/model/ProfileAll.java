package com.brareno.core.internal.model;

import java.io.Serializable;

/**
 * The member's whole profile as the platform holds it; handed to the game as it is.
 */
public class ProfileAll implements Serializable {
    private long memberId;
    private String nickname;
    private String gender;
    private String profileImgUrl;
    private String phoneNumber;
}
