/*
 * Reads phone-number rows from the contacts provider into Contact objects, keeping at most ten
 * rows per contact and adding a normalized form of each number. AddressBookTable.insertContacts
 * takes a list of these objects and stores their contact ids and raw phone numbers.
 */
package com.zalteria.sdk.android.internal.main.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;

import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.internal.api.PermissionChecker;
import com.zalteria.sdk.android.internal.api.PhoneNumberHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactLoader {
    private static final String TAG = ContactLoader.class.getSimpleName();

    /**
     * Holds one phone-number row: id is the data row id, and contactId groups the rows of one
     * contact. loadContacts does not set label, rank or score.
     */
    public static class Contact {
        public long id;
        public long contactId;
        public String displayName;
        public String phoneNumber;
        public String normalizedNumber;

        public String label;
        public int rank;
        public int score;
    }

    /**
     * Returns null when the contacts permission is missing or the query returns null, and an empty
     * list when there are no phone rows, so callers must tell these cases apart.
     */
    public static ArrayList<Contact> loadContacts() {
        Context context = ZalteriaSdk.getContext();

        if(!PermissionChecker.hasContactsPermission(context)) {
            return null;
        }

        // The projection order fixes the indexes read below: 0 is the row id, 1 the contact id, 2
        // the name and 3 the number.
        String[] projection = {
                Phone._ID,
                Phone.CONTACT_ID,
                Phone.DISPLAY_NAME,
                Phone.NUMBER
        };
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(Phone.CONTENT_URI, projection, null, null, null);
        if(cursor == null) {
            return null;
        }

        ArrayList<Contact> list;
        int count = cursor.getCount();
        if(count == 0) {
            cursor.close();
            return new ArrayList<>(0);
        }

        list = new ArrayList<>(count);
        cursor.moveToFirst();

        // Counts the rows kept so far for each contact id.
        HashMap<Long, Integer> contactNumberMap = new HashMap<>();

        for(int i = 0, N = cursor.getCount(); i < N; ++i) {
            cursor.moveToPosition(i);
            long id = cursor.getLong(0);
            long contactId = cursor.getLong(1);
            String displayName = cursor.getString(2);
            String number  = cursor.getString(3);

            // The first row for a contact stores 1, and each later row adds 1 until 10; rows after
            // that are skipped, so a contact with 12 numbers keeps its first 10 in cursor order.
            if(contactNumberMap.containsKey(contactId)) {
                int counter = contactNumberMap.get(contactId);
                // max allowed numbers to fetch for a contact
                if(counter == 10) {
                    continue;
                }
                counter++;
                contactNumberMap.put(contactId, counter);
            }
            else {
                contactNumberMap.put(contactId, 1);
            }

            // When formatNumberStripped returns null, the fallback removes separators and then the
            // plus sign, so +1 (555) 010-0000 becomes 15550100000.
            String normalized = PhoneNumberHelper.formatNumberStripped(number, true);
            if(normalized == null) {
                normalized = PhoneNumberUtils.stripSeparators(number);
                if(normalized != null) {
                    normalized = normalized.replace("+", "");
                }
            }

            Contact c = new Contact();
            c.contactId = contactId;
            // A null name or number becomes an empty string.
            c.displayName = displayName == null ? "" : displayName;
            c.id = id;
            c.phoneNumber = number == null ? "" : number;
            c.normalizedNumber = normalized;

            list.add(c);
        }

        if(cursor != null) {
            cursor.close();
        }

        return list;
    }
}
