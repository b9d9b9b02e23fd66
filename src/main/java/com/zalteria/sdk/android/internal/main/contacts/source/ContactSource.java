package com.zalteria.sdk.android.internal.main.contacts.source;

import android.database.Cursor;
import android.provider.ContactsContract;

/**
 * Interface that provides access to contacts in whatever source via a Cursor
 * with a specific set of columns.
 * 
 */
public interface ContactSource {

    /**
     * Projection every source's cursor is expected to expose: contact id, display name and lookup
     * key.
     */
    public static final String [] CONTACT_COLUMNS = new String [] {
        ContactsContract.Contacts._ID,
        ContactsContract.Contacts.DISPLAY_NAME,
        ContactsContract.Contacts.LOOKUP_KEY
    };

    public Cursor getAllContacts();
    public Cursor getContactById(long contactId);
    public Cursor searchContacts(String filter);

}
