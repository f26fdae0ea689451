package com.brareno.auth.request.api.model;

/**
 * The member's contact details the platform holds: the older core Contact and the phone number.
 */
public class Contact extends com.brareno.core.internal.model.Contact {
    private String phoneNumber;

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
