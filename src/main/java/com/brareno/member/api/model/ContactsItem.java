package com.brareno.member.api.model;

import java.io.Serializable;

/**
 * One contact sent to the platform to find friends: its name, phone number and e-mail.
 */
public class ContactsItem implements Serializable {
    private final String name;
    private final String phoneNumber;
    private final String email;

    public ContactsItem(String name, String phoneNumber, String email) {
        this.name = name;
        this.phoneNumber = phoneNumber;
        this.email = email;
    }
}
