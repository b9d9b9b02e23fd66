/*
 * Turns phone-number rows from the contacts provider into cursors with one row per contact, each
 * row built from contact id, display name and lookup key. queryAllContacts and searchContacts
 * fetch phone rows, pass them through deduplicateContacts and then close the source cursor.
 * deduplicateContacts drops rows without a number and keeps the first row for each contact id.
 * queryContactById builds a one-row cursor for a single contact.
 */
package com.zalteria.sdk.android.internal.main.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;

import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.internal.main.ContactLookup;
import com.zalteria.sdk.android.internal.main.contacts.source.ContactSource;

import java.util.HashSet;

/**
 * Builds contact cursors with one row per contact.
 */
public class ContactCursors2 {
    public static Cursor queryAllContacts() {
        // deduplicateContacts copies the values into a MatrixCursor, so the source cursor can be
        // closed before the copy is returned.
        Cursor allContacts = ContactLookup.searchContacts(null);
        Cursor uniqueContacts = deduplicateContacts(allContacts);
        if(allContacts!=null)
            allContacts.close();
        return uniqueContacts;
    }

    public static Cursor queryContactById(long contactId) {
        Cursor contact = null;
        Context context = ZalteriaSdk.getContext();
        String selection = Phone.CONTACT_ID + "=?";
        String[] selectionArgs = { String.valueOf(contactId) };
        ContentResolver cr = context.getContentResolver();
        // Each phone number of the contact is a separate row; only the first row's name and lookup
        // key are used.
        Cursor cursor = cr.query(Phone.CONTENT_URI, ContactSource.CONTACT_COLUMNS, selection, selectionArgs, null);
        if(cursor != null) {
            if(cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(Phone.DISPLAY_NAME);
                String name = cursor.getString(columnIndex);
                columnIndex = cursor.getColumnIndex(Phone.LOOKUP_KEY);
                String lookup = cursor.getString(columnIndex);
                cursor.close();
                // Row values are given in the order contact id, name, lookup key, which must match
                // the column order of ContactSource.CONTACT_COLUMNS.
                MatrixCursor newCursor = new MatrixCursor(ContactSource.CONTACT_COLUMNS, 1);
                newCursor.addRow(new Object[]{ contactId, name, lookup });
                contact = newCursor;
            }
            else {
                cursor.close();
            }
        }

        // Returns null, not an empty cursor, when the query returns null or the contact has no
        // phone rows.
        return contact;
    }

    private static Cursor deduplicateContacts(Cursor cursor) {
        // A null or empty source gives an empty cursor with the same columns, so this method never
        // returns null.
        if(cursor == null) {
            return new MatrixCursor(ContactSource.CONTACT_COLUMNS, 0);
        }
        int count = cursor.getCount();
        if(count == 0) {
            return new MatrixCursor(ContactSource.CONTACT_COLUMNS, 0);
        }

        String[] columns = ContactSource.CONTACT_COLUMNS;
        MatrixCursor newCursor = new MatrixCursor(columns, count);
        HashSet<Long> contactIds = new HashSet<>(count);
        int dataColIndex = cursor.getColumnIndex(Phone.NUMBER);
        // moveToNext starts from the current position, so the source must sit before its first
        // row, as a freshly queried cursor does.
        while (cursor.moveToNext()) {
            // When the source has no NUMBER column, no row is skipped for a missing number.
            if(dataColIndex != -1) {
                String number = cursor.getString(dataColIndex);
                if(TextUtils.isEmpty(number)) {
                    continue;
                }
            }
            int columnIndex = cursor.getColumnIndex(Phone.CONTACT_ID);
            long contactId = cursor.getLong(columnIndex);
            // Example: rows (5, Ann, 123), (5, Ann, 456), (6, Bob, empty) give one row for contact
            // 5, taken from its first phone row, and Bob is dropped for having no number.
            if(!contactIds.contains(contactId)) {
                contactIds.add(contactId);
                columnIndex = cursor.getColumnIndex(Phone.DISPLAY_NAME);
                String name = cursor.getString(columnIndex);
                columnIndex = cursor.getColumnIndex(Phone.LOOKUP_KEY);
                String lookup = cursor.getString(columnIndex);
                newCursor.addRow(new Object[]{contactId, name, lookup});
            }
        }

        return newCursor;
    }

    public static Cursor searchContacts(String term) {
        String selection = null;
        String[] args = null;
        if(term != null) {
            term = term.trim();
        }
        // A null or blank term leaves selection null, so every phone row is returned.
        if(!TextUtils.isEmpty(term)) {
            StringBuilder sb = new StringBuilder();
            String likeSearchLetter = "%";
            sb.append("(");
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                sb.append(Phone.DISPLAY_NAME);
                sb.append(" LIKE ?");
            } else {
                sb.append(Phone.DISPLAY_NAME);
                sb.append(" LIKE ?");
            }
            sb.append(")");
            // Wrapping the term in % makes a substring match: " ann " becomes %ann% and matches
            // Joanna. The term is bound as an argument, but % or _ inside it still act as LIKE
            // wildcards.
            term = likeSearchLetter + term + likeSearchLetter;
            args = new String[] { term };
            selection = sb.toString();
        }

        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        ContentResolver cr = ZalteriaSdk.getContext().getContentResolver();
        // Rows come back in locale-aware display-name order, and deduplication keeps that order.
        Cursor cursor = cr.query(uri, null, selection, args, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC");

        Cursor uniqueCursor = deduplicateContacts(cursor);

        if(cursor != null) {
            cursor.close();
        }

        return uniqueCursor;
    }
}
