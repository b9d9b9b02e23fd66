/*
 * Contract for a contact store. Cursor-returning queries and searches, narrowed by ContactFilter
 * or a text constraint, pair with contactFromCursor, which turns the cursor's current row into a
 * ContactEntry. Avatars and thumbnails arrive through Callbacks, while photos can also be read as
 * streams, and ContactsListener registration covers change notices.
 */
package com.zalteria.sdk.android;

import android.database.Cursor;
import android.graphics.Bitmap;

import java.io.InputStream;
import java.util.List;

public interface ContactDatabase {
   
    /**
     * Chooses which contacts queryContactsByFilter and searchContactsByFilter return, and
     * ZKSameReseller is marked deprecated.
     */
    enum ContactFilter {
        All,
        ZKUser,
        NonZKUser,
        /** @deprecated */
        @Deprecated
        ZKSameReseller
    }

    /**
     * The callback carries no detail about what changed, so a listener has to query again to see
     * the new state.
     */
    public  interface ContactsListener {
      public  void onContactsChanged();
    }
    
    Cursor queryKnownUserContacts();
    Cursor queryContactsByFilter(ContactFilter filter);
    Cursor searchContactsByFilter(ContactFilter filter, String constraint);
    ContactEntry getContact(long contactId);
    
    List<ContactEntry> findContactsByName(String searchText);
    ContactEntry contactFromCursor(Cursor cursor);
    List<Contact> getContactNumbers(ContactEntry entry);
    void loadAvatar(ContactEntry entry, Callbacks.ResultCallback<Bitmap> cb);
    void addContactsListener(ContactsListener listener);
    void lookupContact(String number,Callbacks.ListCallback<ContactEntry> cb);
    Cursor queryAllContacts();
    Cursor queryContactsByName(String constraint);
    
    InputStream openThumbnailStream(ContactEntry entry);
    void loadThumbnail(ContactEntry contact,Callbacks.ResultCallback<Bitmap> cb);
    void removeContactsListener(ContactsListener listener);
    InputStream openPhotoStream(ContactEntry entry);
    void reloadContacts();

}
