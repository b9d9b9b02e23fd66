package com.zalteria.sdk.android.internal.main;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;

import com.zalteria.sdk.android.Callbacks;
import com.zalteria.sdk.android.Contact;
import com.zalteria.sdk.android.ContactDatabase;
import com.zalteria.sdk.android.ContactEntry;
import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.internal.api.PermissionChecker;
import com.zalteria.sdk.android.internal.api.PhoneNumberHelper;
import com.zalteria.sdk.android.internal.innerapi.ChatEntry;
import com.zalteria.sdk.android.internal.innerapi.ChatRecord;
import com.zalteria.sdk.android.internal.innerapi.ContactInfo;
import com.zalteria.sdk.android.internal.innerapi.StorageApi;
import com.zalteria.sdk.android.internal.main.chat.ContactGroupDao;
import com.zalteria.sdk.android.internal.main.chat.ContactGroupIdentifierDao;
import com.zalteria.sdk.android.internal.main.contacts.AvatarDownloader;
import com.zalteria.sdk.android.internal.main.contacts.AvatarLoader;
import com.zalteria.sdk.android.internal.main.contacts.ContactCursors;
import com.zalteria.sdk.android.internal.main.contacts.ContactFavorites;
import com.zalteria.sdk.android.internal.main.contacts.ContactIdCache;
import com.zalteria.sdk.android.internal.main.contacts.ContactSearchProvider;
import com.zalteria.sdk.android.internal.main.contacts.ContactSyncManager;
import com.zalteria.sdk.android.internal.main.contacts.ContactsChangeNotifier;
import com.zalteria.sdk.android.internal.main.contacts.ProfileContacts;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The contact service (ContactDatabase) and the inner storage API (StorageApi) in one singleton.
 *
 * A ContactEntry holds the contact id in id, the display name in label and the lookup key in
 * name; favorite marks a known user of the same reseller (ContactFavorites). Contact cursors have
 * the ContactSource.CONTACT_COLUMNS and are read with contactFromCursor. On the StorageApi side,
 * the groups are the contact groups (ContactGroupDao: ChatRecord id and name) and their members
 * (ContactGroupIdentifierDao: ChatEntry), and the contact cursors there are the
 * international contacts of ContactSearchProvider, read with readContact.
 */
public class ContactRegistry implements ContactDatabase, StorageApi {

    private static ContactRegistry instance;

    private ContactRegistry() {
    }

    public static synchronized ContactRegistry getInstance() {
        if (instance == null) {
            instance = new ContactRegistry();
        }
        return instance;
    }

    /*************************************
     * ContactDatabase
     **********************************/

    /**
     * The contacts that are known users, as the app's free-contacts tab shows them.
     */
    @Override
    public Cursor queryKnownUserContacts() {
        return queryContactsByFilter(ContactFilter.ZKUser);
    }

    @Override
    public Cursor queryContactsByFilter(ContactFilter filter) {
        return searchContactsByFilter(filter, null);
    }

    /**
     * A null or blank constraint applies no name filter. ZKUser (and the deprecated
     * ZKSameReseller) keeps favorites only, NonZKUser everyone else.
     */
    @Override
    public Cursor searchContactsByFilter(ContactFilter filter, String constraint) {
        if (filter == ContactFilter.ZKUser || filter == ContactFilter.ZKSameReseller) {
            return ContactFavorites.getFavoriteCursor(constraint);
        } else if (filter == ContactFilter.NonZKUser) {
            return ContactCursors.buildContactCursor(false, constraint);
        }
        return ContactLookup.queryContacts(constraint);
    }

    /**
     * Null when the device has no such contact with a number.
     */
    @Override
    public ContactEntry getContact(long contactId) {
        ContactEntry entry = null;
        Cursor cursor = ContactLookup.getInstance().queryById(contactId);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                entry = contactFromCursor(cursor);
            }
            cursor.close();
        }
        return entry;
    }

    @Override
    public List<ContactEntry> findContactsByName(String searchText) {
        return readEntries(ContactLookup.queryContacts(searchText));
    }

    /**
     * Reads the current row by column name (_id, display_name, lookup).
     */
    @Override
    public ContactEntry contactFromCursor(Cursor cursor) {
        ContactEntry entry = new ContactEntry();
        entry.setId(cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID)));
        entry.setLabel(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
        entry.setLookupKey(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY)));
        entry.setFavorite(ContactFavorites.isFavoriteId(entry.getId()));
        // hidden: one of the contact's numbers belongs to a known user, as the app reads it
        entry.setHidden(ContactIdCache.containsId(entry.getId()));
        return entry;
    }

    /**
     * The contact's numbers, see ContactLookup.findByContactId.
     */
    @Override
    public List<Contact> getContactNumbers(ContactEntry entry) {
        return ContactLookup.findByContactId(entry.getId());
    }

    /**
     * Loads the full-size avatar off the calling thread; a null bitmap when there is none.
     */
    @Override
    public void loadAvatar(final ContactEntry entry, final Callbacks.ResultCallback<Bitmap> cb) {
        ExecutorProvider.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                cb.onResult(AvatarLoader.getInstance().loadBitmap(entry.getId(), false));
            }
        });
    }

    @Override
    public void addContactsListener(ContactsListener listener) {
        ContactsChangeNotifier.getInstance().addListener(listener);
    }

    /**
     * Reports the device contacts with this number off the calling thread.
     */
    @Override
    public void lookupContact(final String number, final Callbacks.ListCallback<ContactEntry> cb) {
        ExecutorProvider.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                cb.onSuccess(findByNumber(number));
            }
        });
    }

    /**
     * All contacts, as the app's all-contacts tab shows them.
     */
    @Override
    public Cursor queryAllContacts() {
        return ContactLookup.getInstance().queryAll();
    }

    @Override
    public Cursor queryContactsByName(String constraint) {
        return searchContactsByFilter(ContactFilter.All, constraint);
    }

    @Override
    public InputStream openThumbnailStream(ContactEntry entry) {
        return AvatarLoader.getInstance().openStream(entry.getId(), true);
    }

    /**
     * Loads the thumbnail off the calling thread. A known user's missing thumbnail is downloaded
     * and reported when the transfer completes; otherwise the result may be null.
     */
    @Override
    public void loadThumbnail(final ContactEntry contact, final Callbacks.ResultCallback<Bitmap> cb) {
        ExecutorProvider.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                long peopleId = contact.getId();
                Bitmap bitmap = AvatarLoader.getInstance().loadBitmap(peopleId, true);
                if (bitmap == null && ProfileContacts.isProfileContact(peopleId)) {
                    AvatarDownloader.getInstance().downloadAvatar(cb, peopleId, true);
                } else {
                    cb.onResult(bitmap);
                }
            }
        });
    }

    @Override
    public void removeContactsListener(ContactsListener listener) {
        ContactsChangeNotifier.getInstance().removeListener(listener);
    }

    @Override
    public InputStream openPhotoStream(ContactEntry entry) {
        return AvatarLoader.getInstance().openStream(entry.getId(), false);
    }

    /**
     * Drops the cached device contacts and runs a full contact sync.
     */
    @Override
    public void reloadContacts() {
        ContactSearchProvider.clearCache();
        ContactLookup.reset();
        ContactSyncManager.getInstance().sync(true);
    }

    /**
     * The device contacts that have this phone number; empty without contacts permission.
     */
    public List<ContactEntry> findByNumber(String number) {
        Context context = ZalteriaSdk.getContext();
        if (TextUtils.isEmpty(number) || !PermissionChecker.hasContactsPermission(context)) {
            return new ArrayList<ContactEntry>(0);
        }
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        String[] projection = { PhoneLookup._ID, PhoneLookup.DISPLAY_NAME, PhoneLookup.LOOKUP_KEY };
        return readEntries(context.getContentResolver().query(uri, projection, null, null, null));
    }

    public List<ContactEntry> getContactsByNumber(String number) {
        return findByNumber(number);
    }

    public List<ContactEntry> findContacts(String number) {
        return findByNumber(number);
    }

    public List<ContactEntry> findContactsByNumber(String number) {
        return findByNumber(number);
    }

    /**
     * Reads every row with contactFromCursor and closes the cursor; a null cursor gives an empty
     * list.
     */
    private List<ContactEntry> readEntries(Cursor cursor) {
        ArrayList<ContactEntry> ret = new ArrayList<ContactEntry>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ret.add(contactFromCursor(cursor));
            }
            cursor.close();
        }
        return ret;
    }

    /*************************************
     * StorageApi
     **********************************/

    /**
     * The contact's thumbnail scaled to size x size pixels (unscaled when size is 0 or less), or
     * null when it has none.
     */
    @Override
    public Bitmap loadThumbnail(ContactEntry entry, int size) {
        Bitmap bitmap = AvatarLoader.getInstance().loadBitmap(entry.getId(), true);
        if (bitmap != null && size > 0) {
            bitmap = Bitmap.createScaledBitmap(bitmap, size, size, true);
        }
        return bitmap;
    }

    /**
     * The member row id of this number in the group, or -1 when it is not a member.
     */
    @Override
    public long findGroupMemberId(long groupId, long identifierId, String number, boolean isVoip) {
        return ContactGroupIdentifierDao.getInstance().findId(groupId, identifierId, number, isVoip);
    }

    /**
     * Favorite contacts whose name contains the text.
     */
    @Override
    public Cursor queryKnownUserContactsByName(String text) {
        return ContactFavorites.getFavoriteCursor(text);
    }

    /**
     * All international contacts (numbers outside the user's own region).
     */
    @Override
    public Cursor queryInternationalContacts() {
        return ContactSearchProvider.queryContacts(null);
    }

    /**
     * International contacts whose name contains the text.
     */
    @Override
    public Cursor queryInternationalContactsByName(String name) {
        return ContactSearchProvider.queryContacts(name);
    }

    /**
     * The groups this contact is a member of.
     */
    @Override
    public ArrayList<ChatRecord> findGroupsByContactId(int contactId) {
        return ContactGroupDao.getInstance().findGroupsByContactId(contactId);
    }

    /**
     * All groups.
     */
    @Override
    public ArrayList<ChatRecord> getAllGroups() {
        return ContactGroupDao.getInstance().getAllGroups();
    }

    /**
     * The members of a group, sorted by name; read the rows with readGroupMember.
     */
    @Override
    public Cursor queryGroupMembers(long groupId) {
        return ContactGroupIdentifierDao.getInstance().queryByGroupId(groupId);
    }

    /**
     * Deletes a group and its members. True when the group row was deleted.
     */
    @Override
    public boolean deleteGroup(long groupId) {
        ContactGroupIdentifierDao.getInstance().deleteByGroupId(groupId);
        return ContactGroupDao.getInstance().deleteById(groupId) > 0;
    }

    /**
     * Renames a group. True when a group had this id.
     */
    @Override
    public boolean updateName(long groupId, String name) {
        return ContactGroupDao.getInstance().updateGroupName(groupId, name) > 0;
    }

    /**
     * Adds a member to a group. True when the row was inserted.
     */
    @Override
    public boolean addGroupMember(ChatEntry entry) {
        return ContactGroupIdentifierDao.getInstance().insert(entry) != -1;
    }

    /**
     * Removes one member row by its row id.
     */
    @Override
    public void deleteGroupMember(long id) {
        ContactGroupIdentifierDao.getInstance().deleteById(id);
    }

    @Override
    public ChatEntry readGroupMember(Cursor cursor) {
        return ContactGroupIdentifierDao.getInstance().readInnerIdentifier(cursor);
    }

    @Override
    public ContactInfo readContact(Cursor cursor) {
        return ContactSearchProvider.readContact(cursor);
    }

    /**
     * Creates a group and returns its id, or -1 when the insert failed.
     */
    @Override
    public long createGroup(String groupName) {
        return ContactGroupDao.getInstance().insertGroup(groupName);
    }

    /**
     * The number of international contacts per region code, most first.
     */
    @Override
    public ArrayList<ItemCount> getItemCounts() {
        HashMap<String, Integer> counts = new HashMap<String, Integer>();
        Cursor cursor = ContactSearchProvider.queryContacts(null);
        if (cursor != null) {
            int regionIndex = cursor.getColumnIndex("region_code");
            while (cursor.moveToNext()) {
                String region = cursor.getString(regionIndex);
                if (!TextUtils.isEmpty(region)) {
                    Integer count = counts.get(region);
                    counts.put(region, count == null ? 1 : count + 1);
                }
            }
            cursor.close();
        }

        ArrayList<ItemCount> ret = new ArrayList<ItemCount>(counts.size());
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            ret.add(new ItemCount(e.getKey(), e.getValue()));
        }
        Collections.sort(ret, new Comparator<ItemCount>() {
            @Override
            public int compare(ItemCount lhs, ItemCount rhs) {
                return rhs.count - lhs.count;
            }
        });
        return ret;
    }

    /**
     * The number of members in a group.
     */
    @Override
    public int countGroupMembers(long groupId) {
        return ContactGroupIdentifierDao.getInstance().countByGroupId(groupId);
    }

    /**
     * True when the number belongs to a known user; a leading "+" is ignored.
     */
    @Override
    public boolean isKnownUserNumber(String number) {
        return ContactIdCache.containsNumber(number);
    }

    /**
     * The number in bare international form (country code, no "+"), or null when it is not a
     * valid number.
     */
    @Override
    public String toBareNumber(String number) {
        return PhoneNumberHelper.toBareNumber(number);
    }
}
