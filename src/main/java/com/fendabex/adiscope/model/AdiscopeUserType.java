package com.fendabex.adiscope.model;

/**
 * The audience of the user; its childYN value is what the server calls receive.
 */
public enum AdiscopeUserType {
    CHILD("YES"),
    ADULT("NO"),
    UNKNOWN("");

    private final String childYN;

    AdiscopeUserType(String childYN) {
        this.childYN = childYN;
    }

    public String getChildYN() {
        return childYN;
    }
}
