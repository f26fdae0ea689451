package com.brareno.member.api.model;

import com.brareno.core.model.BasicMember;

/**
 * A game friend of the member, and whether the member blocked them.
 */
public class Friend extends BasicMember {
    private boolean blocked;

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }
}
