/*
 * Holds a group id, a count and a list of ZKMessageImpl items; the constructor starts an empty
 * list, and getCount returns the stored count, which setContacts does not update from the list
 * size.
 */
package com.zalteria.sdk.android;

import com.zalteria.sdk.android.internal.chat.ZKMessageImpl;

import java.util.ArrayList;

public class ContactGroup {
    private ArrayList<ZKMessageImpl> contacts;

    private int count;

    private long id;

    public ContactGroup() {
        this.contacts = new ArrayList<>();
    }

    public int getCount() {
        return count;
    }

    public ArrayList<ZKMessageImpl> getContacts() {
        return contacts;
    }

    public long getId() {
        return id;
    }

    public void setContacts(ArrayList<ZKMessageImpl> contacts) {
        this.contacts = contacts;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setId(long id) {
        this.id = id;
    }
}
