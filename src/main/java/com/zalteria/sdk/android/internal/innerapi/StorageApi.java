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

    Bitmap loadThumbnail(ContactEntry entry, int defId);

    long findGroupMemberId(long chatId, long messageId, String remoteId, boolean isResponse);

    Cursor queryKnownUserContactsByName(String CHAT_ID);
    Cursor queryInternationalContacts();
    Cursor queryInternationalContactsByName(String name);
    ArrayList<ChatRecord> findGroupsByContactId(int limit);
    ArrayList<ChatRecord> getAllGroups();
    Cursor queryGroupMembers(long active_chat_id);
    boolean deleteGroup(long active_chat_id);
    boolean updateName(long active_chat_id, String name);
    boolean addGroupMember(ChatEntry entry);
    void deleteGroupMember(long id);
    ChatEntry readGroupMember(Cursor cursor);

    ContactInfo readContact(Cursor cursor);

    /**
     * Name/count pair returned by getItemCounts. The constructor takes the name first, and both
     * fields stay public and mutable.
     */
    public static class ItemCount {
        public ItemCount(String name, int count) {
            this.name = name;
            this.count = count;
        }
        public int count;
        public String name;
    }

    long createGroup(String remoteID);

    ArrayList<ItemCount> getItemCounts();
    int countGroupMembers(long chatId);
    boolean isKnownUserNumber(String key);
    String toBareNumber(String key);

}
