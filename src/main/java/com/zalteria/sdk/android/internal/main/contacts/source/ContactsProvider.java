/*
 * Serves contact cursors with id, display name and lookup key. It reads the system contacts
 * provider for contacts that have a phone number, sorted by localized display name. When that
 * query returns null or no rows and ContactCursors2 returns rows, the instance sets
 * fallbackEnabled. From then on it sends every call to ContactCursors2, and nothing turns the
 * fallback off. The caller owns the returned cursor, and the cursor that is not returned is closed
 * here.
 */
package com.zalteria.sdk.android.internal.main.contacts.source;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract.Contacts;

import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.internal.api.PermissionChecker;
import com.zalteria.sdk.android.internal.main.contacts.ContactCursors2;

public class ContactsProvider implements ContactSource {

    private static final String TAG = ContactsProvider.class.getSimpleName();

    /**
     * Starts false and is only ever set to true, by getAllContacts or getContactById.
     */
    private boolean fallbackEnabled;

    protected Context context;

    public ContactsProvider(Context context) {
        this.context = context;
    }

    // once the system provider came back empty, the fallback source is used
    private boolean isUsingFallback() {
        return fallbackEnabled;
    }

    @Override
    public Cursor getAllContacts() {
        Uri contactsUri;
        Cursor cursor = null;

        if (isUsingFallback()) {
            cursor = ContactCursors2.queryAllContacts();
        } else {
            contactsUri = Contacts.CONTENT_URI;

            // Without contacts permission the system provider is not queried, and null is
            // returned.
            if (PermissionChecker.hasContactsPermission(ZalteriaSdk.getContext())) {
                cursor = context.getContentResolver().query(contactsUri,
                                CONTACT_COLUMNS, Contacts.HAS_PHONE_NUMBER + "='1'",
                                null,
                                Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");

                // A null or empty system result tries the fallback. If the fallback is also empty,
                // it is closed and the null or empty system cursor is returned.
                if ((cursor == null) || (cursor.getCount() == 0)) {
                    Cursor fallbackCursor = ContactCursors2.queryAllContacts();
                    if ((fallbackCursor != null) && (fallbackCursor.getCount() > 0)) {
                        fallbackEnabled = true;
                        if (cursor != null) {
                            cursor.close();
                        }
                        cursor = fallbackCursor;
                    } else if (fallbackCursor != null) {
                        fallbackCursor.close();
                    }
                }
            }
        }
        return cursor;
    }

    @Override
    public Cursor getContactById(long contactId) {
        Cursor cursor = null;
        Uri contactUri;

        if (isUsingFallback()) {
            cursor = ContactCursors2.queryContactById(contactId);
        } else {
            // The id is appended to the contacts URI, so the query can match at most that one
            // contact.
            contactUri = Uri.withAppendedPath(Contacts.CONTENT_URI, String.valueOf(contactId));

            cursor = context.getContentResolver().query(contactUri,
                            CONTACT_COLUMNS, Contacts.HAS_PHONE_NUMBER + "='1'",
                            null,
                            Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");

            if ((cursor == null) || (cursor.getCount() == 0)) {
                Cursor fallbackCursor = ContactCursors2.queryContactById(contactId);
                if ((fallbackCursor != null) && (fallbackCursor.getCount() > 0)) {
                    fallbackEnabled = true;
                    if (cursor != null) {
                        cursor.close();
                    }
                    cursor = fallbackCursor;
                } else if (fallbackCursor != null) {
                    fallbackCursor.close();
                }
            }
        }

        return cursor;
    }

    @Override
    public Cursor searchContacts(String filter) {
        // A null or blank filter is treated as no filter and returns the full list from
        // getAllContacts.
        if ((filter == null) || (filter.trim().isEmpty())) {
            return getAllContacts();
        }

        if (isUsingFallback()) {
            return ContactCursors2.searchContacts(filter);
        }

        StringBuilder where = new StringBuilder();
        where.append("(");
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            where.append(Contacts.DISPLAY_NAME + " LIKE ?");
        } else {
            where.append(Contacts.DISPLAY_NAME + " LIKE ?");
        }
        where.append(") AND (");
        where.append(Contacts.HAS_PHONE_NUMBER + "=1)");

        // The trimmed filter is wrapped in wildcards for a substring match, so " ann " becomes
        // "%ann%" and matches "Joanna". Passing it as a bound argument keeps it out of the SQL
        // text.
        String [] args = new String [] { "%" + filter.trim() + "%"
        };

        Uri contactsUri = Contacts.CONTENT_URI;
        return ZalteriaSdk.getContext().getContentResolver()
                        .query(contactsUri,
                                        CONTACT_COLUMNS,
                                        where == null ? null : where.toString(),
                                        args,
                                        Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
    }

}
