package com.brareno.member.api.model;

/**
 * The member's own entry of the contacts sent: the device's country (ISO code) and phone number,
 * then name, e-mail and carrier.
 */
public class ContactsItemSelf extends ContactsItem {
    private final String countryIso;
    private final String carrier;

    public ContactsItemSelf(String countryIso, String phoneNumber, String name, String email, String carrier) {
        super(name, phoneNumber, email);
        this.countryIso = countryIso;
        this.carrier = carrier;
    }
}
