package com.callator.android.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.callator.android.ChooseNumberActivity;

import java.util.Locale;

/**
 * The old screens' access to the device address book (ContactsContract): names by number or id,
 * a contact's phone numbers, the contact list and the intents that add, pick or choose contacts.
 */
public class ContactLookup {

    private final Context context;

    ContactLookup(Context context) {
        this.context = context;
    }

    private ContentResolver resolver() {
        return context.getContentResolver();
    }

    /**
     * Opens the number chooser for a contact; it returns "chosenNumber", "contactId" and
     * "contactName".
     */
    public Intent createNumberChooserIntent(Context from, long contactId, String contactName) {
        Intent intent = new Intent(from, ChooseNumberActivity.class);
        intent.putExtra("contactId", contactId);
        intent.putExtra("contactName", contactName);
        return intent;
    }

    /**
     * The number chooser for a contact just picked, to choose the number to keep.
     */
    public Intent createEditIntent(Context from, long contactId, String contactName) {
        return createNumberChooserIntent(from, contactId, contactName);
    }

    /**
     * The address book's new-contact screen, with the number filled in.
     */
    public Intent createIntent(String number) {
        Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
        return intent;
    }

    public Intent createAddContactIntent(String number) {
        return createIntent(number);
    }

    /**
     * The address book's contact picker; the result's data is the contact's URI.
     */
    public Intent createPickIntent() {
        return new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
    }

    /**
     * The name of the contact with this number, null when there is none.
     */
    public String findName(String number) {
        String name = null;
        if (!TextUtils.isEmpty(number)) {
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            Cursor c = resolver().query(uri, new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null,
                    null);
            if (c != null) {
                if (c.moveToFirst()) {
                    name = c.getString(0);
                }
                c.close();
            }
        }
        return name;
    }

    public String findNameByNumber(String number) {
        return findName(number);
    }

    public String lookupName(String number) {
        return findName(number);
    }

    public String nameForNumber(String number) {
        return findName(number);
    }

    /**
     * The name of the contact with this id, null when there is none.
     */
    public String nameForId(long contactId) {
        String name = null;
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        Cursor c = resolver().query(uri, new String[] { ContactsContract.Contacts.DISPLAY_NAME }, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                name = c.getString(0);
            }
            c.close();
        }
        return name;
    }

    /**
     * {contact id, photo id (0 for none)} of the contact with this number, null when there is none.
     */
    public long[] findContact(String number) {
        long[] ids = null;
        if (!TextUtils.isEmpty(number)) {
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            Cursor c = resolver().query(uri,
                    new String[] { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.PHOTO_ID }, null, null,
                    null);
            if (c != null) {
                if (c.moveToFirst()) {
                    ids = new long[] { c.getLong(0), c.isNull(1) ? 0 : c.getLong(1) };
                }
                c.close();
            }
        }
        return ids;
    }

    /**
     * The phone rows of a contact: _id, number, type and label; empty when the address book gives
     * no answer.
     */
    public Cursor getContactCursor(long contactId) {
        String[] columns = { ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.LABEL };
        Cursor c = resolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, columns,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { String.valueOf(contactId) },
                null);
        return c != null ? c : new MatrixCursor(columns);
    }

    public Cursor queryPhoneNumbers(long contactId) {
        return getContactCursor(contactId);
    }

    /**
     * The contacts that have a phone number, by name, as rows (id, name). Each run of names with
     * the same first letter is headed by a row (-1, letter); names not starting with A-Z go under
     * "#".
     */
    public Cursor queryContacts() {
        MatrixCursor result = new MatrixCursor(new String[] { "_id", "display_name" });
        Cursor c = resolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME },
                ContactsContract.Contacts.HAS_PHONE_NUMBER + " = 1", null,
                ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
        if (c != null) {
            String section = null;
            while (c.moveToNext()) {
                String name = c.getString(1);
                if (TextUtils.isEmpty(name)) {
                    continue;
                }
                String letter = name.substring(0, 1).toUpperCase(Locale.US);
                if (letter.charAt(0) < 'A' || letter.charAt(0) > 'Z') {
                    letter = "#";
                }
                if (!letter.equals(section)) {
                    result.addRow(new Object[] { -1L, letter });
                    section = letter;
                }
                result.addRow(new Object[] { c.getLong(0), name });
            }
            c.close();
        }
        return result;
    }
}
