package com.brareno.member.api.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * What a contacts export sends: the member's own entry and the picked friends.
 */
public class Contacts implements Serializable {
    public ContactsItemSelf my;
    public ArrayList<ContactsItem> friend;
}
