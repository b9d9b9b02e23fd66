/*
 * Serves device contacts as six-column MatrixCursors, backed by a static list of ContactInfo built
 * on first load. loadDeviceContacts reads phone rows through ContactLookup, keeps valid numbers
 * whose region differs from the local country and whose contact is not in ContactIdCache, and
 * replaces the cache with them. queryContacts replays the cache for an empty selection and
 * otherwise filters it by a case-insensitive substring of each contact's toString. clearCache sets
 * the list to null, which ContactSyncManager's observer does on contact changes; readContact turns
 * a row back into a ContactInfo.
 */
package com.zalteria.sdk.android.internal.main.contacts;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.text.TextUtils;

import com.zalteria.sdk.android.internal.api.PhoneNumberHelper;
import com.zalteria.sdk.android.internal.api.SdkSettings;
import com.zalteria.sdk.android.internal.innerapi.ContactInfo;
import com.zalteria.sdk.android.internal.main.ContactLookup;

import java.util.ArrayList;

public class ContactSearchProvider {

    private static final String TAG = ContactSearchProvider.class
            .getSimpleName();

    /**
     * readContact reads these columns by position and toRow writes them in this order, so the two
     * must change together.
     */
    private static final String[] CONTACT_COLUMNS = new String[]{
            "_id",// 0
            "contact_id", // 1
            "display_name", // 2
            "lookup", // 3
            "data1", // 4
            "region_code" // 5
    };

    private static ArrayList<ContactInfo> cachedContacts = new ArrayList<ContactInfo>();

    public static Cursor queryContacts(String selection) {

        Cursor cursor;

        if (TextUtils.isEmpty(selection)) {
            if (cachedContacts != null && cachedContacts.size() > 0) {
                // An empty selection with an empty cache also triggers a reload, whereas a
                // non-empty selection only reloads when the cache is null.
                cursor = allCachedCursor();
            } else {
                cursor = loadDeviceContacts(null);
            }

        } else {
            cursor = searchCachedCursor(selection);
        }

        return cursor;
    }

    /**
     * Reads by fixed position and does not move the cursor. data1 goes into phoneNumber and
     * region_code into regionCode, mirroring how loadDeviceContacts fills ContactInfo. As in
     * every ContactEntry, display_name goes into the label and the lookup key
     * into the name. The favorite and hidden flags come from ContactIdCache.
     */
    public static ContactInfo readContact(Cursor cursor) {

        if (cursor == null) {
            return null;
        }

        long contactId = cursor.getLong(1);
        String displayName = cursor.getString(2);
        String lookup = cursor.getString(3);
        String phoneNumber = cursor.getString(4);
        String regionCode = cursor.getString(5);

        boolean favourite = ContactIdCache.containsId(contactId);

        ContactInfo contact = new ContactInfo();
        contact.setId(contactId);
        contact.setLabel(displayName);
        contact.setLookupKey(lookup);
        contact.setPhoneNumber(phoneNumber);
        contact.setRegionCode(regionCode);
        contact.setFavorite(favourite);
        contact.setHidden(favourite);

        return contact;
    }

    private static Cursor loadDeviceContacts(String string) {
        Cursor cursor = null;

        ArrayList<ContactInfo> contacts = new ArrayList<ContactInfo>();
        MatrixCursor matrixCursor = new ContactMatrixCursor(CONTACT_COLUMNS);
        String localIso = SdkSettings.getInstance().getCountryIso();

        // Without a local country ISO nothing is queried: the cursor comes back empty and the
        // previous cache is kept.
        if (!TextUtils.isEmpty(localIso)) {

            // Query the phone data rows
            PhoneNumberHelper.PhoneNumberInfo numberInfo = new PhoneNumberHelper.PhoneNumberInfo();
            Cursor contactCursor = ContactLookup.queryPhoneData(string);

            long count = 0;
            while (contactCursor.moveToNext()) {
                String phoneNumber = contactCursor.getString(contactCursor
                        .getColumnIndex("data1"));
                if (TextUtils.isEmpty(phoneNumber)) {
                    continue;
                }

                // formatNumberWithInfo refills the single reused numberInfo, so valid and
                // countryIso are read right after each call.
                PhoneNumberHelper.formatNumberWithInfo(
                        phoneNumber, numberInfo);

                if (!numberInfo.valid) {
                    continue;
                }

                String region = numberInfo.countryIso;
                // Numbers from the local country are skipped, so only numbers belonging to another
                // region reach the cache.
                if (localIso.equals(region)) {
                    continue;
                }

                long contactId = contactCursor.getLong(contactCursor
                        .getColumnIndex("contact_id"));

                // Contacts whose id is already in ContactIdCache are left out.
                boolean favourite = ContactIdCache.containsId(contactId);
                if (favourite) {
                    continue;
                }

                // count is incremented before use, so rows loaded here get _id values from 1,
                // while allCachedCursor and searchCachedCursor number rows by their 0-based cache
                // index.
                count++;
                String name = contactCursor.getString(contactCursor
                        .getColumnIndex("display_name"));
                String lookup = contactCursor.getString(contactCursor
                        .getColumnIndex("lookup"));

                ContactInfo contact = new ContactInfo();
                contact.setId(contactId);
                contact.setLabel(name);
                contact.setLookupKey(lookup);
                contact.setPhoneNumber(phoneNumber);
                contact.setRegionCode(region);

                matrixCursor.addRow(toRow(count, contact));
                contacts.add(contact);
            }

            contactCursor.close();
            // The new list replaces the cache wholesale rather than being merged into it.
            cachedContacts = contacts;
        }

        cursor = matrixCursor;
        return cursor;

    }

    private static Cursor searchCachedCursor(String string) {
        MatrixCursor cursor = new ContactMatrixCursor(CONTACT_COLUMNS);
        // The query is lowercased and trimmed, e.g. " Ann " matches a contact whose toString
        // contains "ann" in any case.
        string = string.toLowerCase().trim();

        ArrayList<ContactInfo> matchedList = cachedContacts;

        if (null == matchedList) {
            // Only the reload's effect on the cache is used; the cursor it returns is discarded.
            loadDeviceContacts(null);
            matchedList = cachedContacts;
        }

        if (null != matchedList) {

            for (int i = 0; i < matchedList.size(); i++) {
                ContactInfo contact = matchedList.get(i);
                if (contact.toString().toLowerCase().contains(string)) {
                    cursor.addRow(toRow(i, contact));
                }
            }

        }

        return cursor;
    }

    public static void clearCache() {
        // A null cache forces the next query to reload from the device.
        ContactSearchProvider.cachedContacts = null;
    }

    public static Object[] toRow(long count, ContactInfo contact) {
        return new Object[]{count, contact.getId(),
                contact.getLabel(), contact.getLookupKey(),
                contact.getPhoneNumber(), contact.getRegionCode()};
    }

    private static Cursor allCachedCursor() {
        // Add each contact in the arraylist into the matrix cursor
        MatrixCursor cursor = new ContactMatrixCursor(CONTACT_COLUMNS);
        ArrayList<ContactInfo> contacts = cachedContacts;
        if (null != contacts) {
            // Iterate through the cached contacts
            for (int i = 0; i < contacts.size(); i++) {
                ContactInfo contact = contacts.get(i);
                // Add row for each contact
                cursor.addRow(toRow(i, contact));
            }

        }

        return cursor;
    }

    private static class ContactMatrixCursor extends MatrixCursor {

        public ContactMatrixCursor(String[] columnNames) {
            super(columnNames);
        }

        @Override
        public boolean requery() {
            return super.requery();
        }

    }
}
