package com.zalteria.sdk.android.internal.main;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.zalteria.sdk.android.Contact;
import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.internal.api.PermissionChecker;
import com.zalteria.sdk.android.internal.api.PhoneNumberHelper;
import com.zalteria.sdk.android.internal.main.contacts.ContactIdCache;
import com.zalteria.sdk.android.internal.main.contacts.source.ContactsProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Device contact look-ups. The instance side reads whole contacts through one ContactsProvider
 * (one row per contact, in ContactSource.CONTACT_COLUMNS); the static side reads the phone data
 * rows, one row per number. reset drops the instance, so the next call starts on a fresh provider.
 */
public class ContactLookup {

    /**
     * Phone data columns of queryPhoneData and searchContacts: _id, contact_id, display_name,
     * lookup and data1 (the number).
     */
    private static final String[] PHONE_COLUMNS = new String[] {
            Phone._ID,
            Phone.CONTACT_ID,
            Phone.DISPLAY_NAME,
            Phone.LOOKUP_KEY,
            Phone.NUMBER
    };

    private static ContactLookup instance;

    private final ContactsProvider provider;

    private ContactLookup(Context context) {
        provider = new ContactsProvider(context);
    }

    public static synchronized ContactLookup getInstance() {
        if (instance == null) {
            instance = new ContactLookup(ZalteriaSdk.getContext());
        }
        return instance;
    }

    /**
     * Called when the device contacts change. The provider's switch to its fallback source is
     * dropped with the instance.
     */
    public static synchronized void reset() {
        instance = null;
    }

    public Cursor queryAll() {
        return provider.getAllContacts();
    }

    /**
     * A null or blank filter gives all contacts, as queryAll does.
     */
    public Cursor query(String filter) {
        return provider.searchContacts(filter);
    }

    public Cursor queryById(long contactId) {
        return provider.getContactById(contactId);
    }

    /**
     * Contacts whose display name contains the filter, one row per contact.
     */
    public static Cursor queryContacts(String filter) {
        return getInstance().query(filter);
    }

    /**
     * Phone data rows whose display name contains the term; a null or blank term gives every row.
     * Same rows as queryPhoneData.
     */
    public static Cursor searchContacts(String term) {
        return queryPhoneData(term);
    }

    /**
     * Phone data rows sorted by localized display name, filtered on the display name when a term
     * is given. Never null: without contacts permission or a provider cursor the result is an
     * empty cursor with the same columns.
     */
    public static Cursor queryPhoneData(String term) {
        Context context = ZalteriaSdk.getContext();
        Cursor cursor = null;
        if (PermissionChecker.hasContactsPermission(context)) {
            String selection = null;
            String[] args = null;
            if (term != null && !TextUtils.isEmpty(term.trim())) {
                selection = Phone.DISPLAY_NAME + " LIKE ?";
                args = new String[] { "%" + term.trim() + "%" };
            }
            cursor = context.getContentResolver().query(Phone.CONTENT_URI, PHONE_COLUMNS,
                    selection, args, Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
        }
        return cursor != null ? cursor : new MatrixCursor(PHONE_COLUMNS, 0);
    }

    /**
     * The numbers of one device contact as identifiers: id is the contact id, updateTime the
     * phone row id and number the number as stored on the device. A number counts as verified (and
     * hidden) when it belongs to a known user (ContactIdCache). Empty without contacts permission.
     */
    public static List<Contact> findByContactId(long contactId) {
        ArrayList<Contact> ret = new ArrayList<Contact>();
        Context context = ZalteriaSdk.getContext();
        if (!PermissionChecker.hasContactsPermission(context)) {
            return ret;
        }

        String[] projection = { Phone._ID, Phone.NUMBER };
        String[] args = { String.valueOf(contactId) };
        Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI, projection,
                Phone.CONTACT_ID + "=?", args, null);
        if (cursor == null) {
            return ret;
        }

        while (cursor.moveToNext()) {
            String number = cursor.getString(1);
            if (TextUtils.isEmpty(number)) {
                continue;
            }
            // Same normalisation as ContactLoader, which is how known numbers were stored.
            String normalized = PhoneNumberHelper.formatNumberStripped(number, true);
            if (normalized == null) {
                normalized = PhoneNumberUtils.stripSeparators(number).replace("+", "");
            }

            Contact identifier = new Contact();
            identifier.setId(contactId);
            identifier.setUpdateTime(cursor.getLong(0));
            identifier.setNumber(number);
            identifier.setType(Contact.IdentifierType.PHONE_NUMBER);
            identifier.setVerified(ContactIdCache.containsNumber(normalized));
            // the app reads a user's number as hidden too
            identifier.setHidden(identifier.isVerified());
            ret.add(identifier);
        }
        cursor.close();

        return ret;
    }
}
