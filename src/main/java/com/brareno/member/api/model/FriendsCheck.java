package com.brareno.member.api.model;

import java.io.Serializable;

/**
 * Whether the member has friends found through the contacts and friends made in the games.
 */
public class FriendsCheck implements Serializable {
    private boolean existContactFriends;
    private boolean existPpFriends;

    public boolean isExistContactFriends() {
        return existContactFriends;
    }

    public void setExistContactFriends(boolean existContactFriends) {
        this.existContactFriends = existContactFriends;
    }

    public boolean isExistPpFriends() {
        return existPpFriends;
    }

    public void setExistPpFriends(boolean existPpFriends) {
        this.existPpFriends = existPpFriends;
    }
}
