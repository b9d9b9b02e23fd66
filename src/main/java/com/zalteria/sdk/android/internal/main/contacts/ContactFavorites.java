/*
 * Holds two in-memory sets of favorite contact ids and numbers, taken from ConnectionStore's
 * same-reseller lists, and answers membership checks and favorite-only contact cursors from them.
 * The sets load lazily: each lookup calls ensureLoaded, which refreshes both from the store
 * whenever the id set is empty.
 */
package com.zalteria.sdk.android.internal.main.contacts;

import android.database.Cursor;
import android.database.MatrixCursor;

import com.zalteria.sdk.android.ContactDatabase;
import com.zalteria.sdk.android.ContactEntry;
import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.internal.main.ContactLookup;
import com.zalteria.sdk.android.internal.main.chat.ConnectionStore;
import com.zalteria.sdk.android.internal.main.contacts.source.ContactSource;

import java.util.HashSet;

public class ContactFavorites {

    /**
     * refreshCache replaces these sets whole rather than changing them, and volatile makes the new
     * sets visible to other threads.
     */
    private static volatile HashSet<Long> favoriteIds = new HashSet<>();
    private static volatile HashSet<String> favoriteNumbers = new HashSet<>();


    public static void refreshCache() {
        ConnectionStore connectionStore = ConnectionStore.getInstance();
        favoriteIds = connectionStore.getSameResellerIds();
        favoriteNumbers = connectionStore.getSameResellerNumbers();
    }

    public static boolean isFavoriteNumber(String number) {
        if (number == null) {
            return false;
        }

        // Numbers are compared without a leading plus, so "+123" and "123" give the same answer.
        if (number.startsWith("+")) {
            // Strip the plus sign from beginning.
            number = number.substring(1);
        }

        // Reloading depends on the id set only, so an empty number set next to a non-empty id set
        // is not reloaded.
        ensureLoaded();

        return favoriteNumbers.contains(number);
    }

    public static boolean isFavoriteId(long id) {
        ensureLoaded();
        return favoriteIds.contains(id);
    }

    public static Cursor getFavoriteCursor(String filter) {
        MatrixCursor out = new FavoriteRowCursor(ContactSource.CONTACT_COLUMNS);

        Cursor cursor = ContactLookup.queryContacts(filter);
        if (cursor != null) {
            if (cursor.getCount() == 0) {
                cursor.close();
                return out;
            } else if (cursor.moveToFirst()) {
                ensureLoaded();

                ContactDatabase contactDatabase = ZalteriaSdk.getContactService();
                // The set is read once into a local so a refresh during the loop does not switch
                // sets mid-scan. Only contacts whose id is in it are added, as id, label, lookup
                // key rows.
                HashSet<Long> allowedIds = ContactFavorites.favoriteIds;
                do {
                    ContactEntry entry = contactDatabase.contactFromCursor(cursor);
                    if (allowedIds.contains(entry.getId())) {
                        out.addRow(new Object[]{entry.getId(), entry.getLabel(), entry.getLookupKey(),});
                    }
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return out;
    }

    private static void ensureLoaded() {
        if (favoriteIds == null || favoriteIds.isEmpty()) {
            ContactFavorites.refreshCache();
        }
    }

    private static class FavoriteRowCursor extends MatrixCursor {

        public FavoriteRowCursor(String[] columns) {
            super(columns);
        }

        @Override
        public boolean requery() {
            return super.requery();
        }
    }
}
