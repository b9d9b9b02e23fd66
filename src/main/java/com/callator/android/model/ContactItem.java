package com.callator.android.model;

/**
 * A row of the contacts list: the address book contact id and display name.
 */
public class ContactItem {
    public long id;
    public String name;
}
