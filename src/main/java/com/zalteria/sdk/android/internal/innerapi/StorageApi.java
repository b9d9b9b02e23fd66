/*
 * The interface mixes Cursor queries with typed reads: readGroupMember and readContact turn a
 * Cursor row into a ChatEntry or a ContactInfo.
 */
package com.zalteria.sdk.android.internal.innerapi;

import android.database.Cursor;
import android.graphics.Bitmap;

import com.zalteria.sdk.android.ContactEntry;

import java.util.ArrayList;

/**
 * Storage access for contact groups, contacts and number lookups. InnerApiProvider.getStorageApi
 * serves it from ContactRegistry.
 */
public interface StorageApi {

    Bitmap loadThumbnail(ContactEntry entry, int size);

    long findGroupMemberId(long groupId, long identifierId, String number, boolean isVoip);

    Cursor queryKnownUserContactsByName(String text);
    Cursor queryInternationalContacts();
    Cursor queryInternationalContactsByName(String name);
    ArrayList<ChatRecord> findGroupsByContactId(int contactId);
    ArrayList<ChatRecord> getAllGroups();
    Cursor queryGroupMembers(long groupId);
    boolean deleteGroup(long groupId);
    boolean updateName(long groupId, String name);
    boolean addGroupMember(ChatEntry entry);
    void deleteGroupMember(long id);
    /**
     * Reads from the row the cursor currently points at. The caller must position the cursor
     * first, for example with moveToFirst or moveToNext.
     */
    ChatEntry readGroupMember(Cursor cursor);

    ContactInfo readContact(Cursor cursor);

    /**
     * Public mutable name and count pair, filled only through the constructor, that getItemCounts
     * returns as a list.
     */
    public static class ItemCount {
        public ItemCount(String name, int count) {
            this.name = name;
            this.count = count;
        }
        public int count;
        public String name;
    }

    long createGroup(String groupName);

    ArrayList<ItemCount> getItemCounts();
    int countGroupMembers(long groupId);
    boolean isKnownUserNumber(String number);
    String toBareNumber(String number);

}
