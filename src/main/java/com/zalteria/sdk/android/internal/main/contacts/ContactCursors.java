package com.zalteria.sdk.android.internal.main.contacts;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.text.TextUtils;

import com.zalteria.sdk.android.ContactDatabase;
import com.zalteria.sdk.android.ContactEntry;
import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.internal.main.ContactLookup;
import com.zalteria.sdk.android.internal.main.contacts.source.ContactSource;

public class ContactCursors {

    private static final String TAG = ContactCursors.class.getSimpleName();

    /**
     * An empty filter queries all contacts. With isFavorites true only favorites are kept,
     * otherwise only non-favorites. Row values follow CONTACT_COLUMNS in the order id, label,
     * lookup key. A null query gives an empty cursor, and the source cursor is always closed.
     */
    public static Cursor buildContactCursor(boolean isFavorites, String filter) {
        MatrixCursor out = new ContactRowCursor(ContactSource.CONTACT_COLUMNS);
        Cursor cursor;
        if (TextUtils.isEmpty(filter)) {
            cursor = ContactLookup.getInstance().queryAll();
        } else {
            cursor = ContactLookup.getInstance().query(filter);
        }

        if (cursor != null) {
            if (cursor.getCount() == 0) {
                cursor.close();
                return out;
            } else if (cursor.moveToFirst()) {
                ContactDatabase contactDatabase = ZalteriaSdk.getContactService();
                do {
                    ContactEntry entry = contactDatabase.contactFromCursor(cursor);
                    if (isFavorites ? entry.isFavorite() : !entry.isFavorite()) {
                        out.addRow(new Object[]{entry.getId(), entry.getLabel(), entry.getLookupKey(),});
                    }
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return out;
    }

    /**
     * Only delegates to MatrixCursor.
     */
    private static class ContactRowCursor extends MatrixCursor {

        public ContactRowCursor(String[] columns) {
            super(columns);
        }

        @Override
        public boolean requery() {
            return super.requery();
        }
    }
}
