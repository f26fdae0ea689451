package com.brareno.core.internal.model;

import java.io.Serializable;

/**
 * The member's contact as the server holds it.
 */
public class Contact implements Serializable {
    private String phoneNumber;

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
