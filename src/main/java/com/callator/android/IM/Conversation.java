package com.callator.android.IM;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.callator.android.chat.ChatManager;
import com.callator.android.contacts.ComposeIntentFactory;
import com.callator.android.contacts.ContactLookup;
import com.parse.ParseException;
import com.parse.SaveCallback;
import com.zalteria.sdk.android.internal.api.PhoneNumberHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * One conversation of the old IM: a row of the _conversations table (ImDbHelper's schema) with its
 * messages in _messages. Members are kept by number without "+" or "00" and include the user's own
 * number; conv_id holds them comma-separated.
 */
public class Conversation {

    static final int STATE_ACTIVE = 0;
    /** The user has left the conversation; it can be read but not written to. */
    static final int STATE_READ_ONLY = 1;
    /** Removed locally; the next sync archives the SDK chat and drops the row. */
    static final int STATE_DELETED = 2;

    long rowId = -1;
    private final String objectId;
    /** number -> display name, own number included. */
    private final LinkedHashMap<String, String> members = new LinkedHashMap<String, String>();
    /** Members added since the last save. */
    private final HashSet<String> pendingNumbers = new HashSet<String>();
    private String name;
    private String cachedName;
    int state = STATE_ACTIVE;
    private boolean group;
    private String sender;
    private long timestamp;
    private String lastMessage;
    private int badge;
    private String hiddenList;
    long lastSyncTs;
    private boolean participantsResolved;
    private final HashMap<String, Integer> contactIds = new HashMap<String, Integer>();
    private final HashMap<String, Integer> photoIds = new HashMap<String, Integer>();
    private ArrayList<ChatMessage> messages;

    Conversation(String objectId) {
        this.objectId = objectId;
    }

    /**
     * Makes, saves and stores a new conversation of the user with the given members (number ->
     * name).
     */
    public static Conversation create(Map<String, String> others, String name) {
        return create(UUID.randomUUID().toString(), others, name);
    }

    /**
     * As create(others, name), under a given conversation id.
     */
    public static Conversation create(String objectId, Map<String, String> others, String name) {
        Conversation conversation = new Conversation(objectId);
        conversation.members.put(AccountInfo.getUserNumber(), "");
        for (Map.Entry<String, String> entry : others.entrySet()) {
            String key = toKey(entry.getKey());
            if (!TextUtils.isEmpty(key)) {
                conversation.members.put(key, entry.getValue());
            }
        }
        conversation.group = conversation.members.size() > 2;
        conversation.name = TextUtils.isEmpty(name) ? null : name;
        conversation.timestamp = System.currentTimeMillis();
        conversation.save();
        ConversationStore.get().add(conversation);
        return conversation;
    }

    /**
     * The member key of a number: digits in international form without "+" or "00". Numbers with
     * "+", "00" or a national "0" are read with libphonenumber; other digits are taken as a key
     * already. Ids starting with "sn" are kept as they are.
     */
    static String toKey(String number) {
        if (number == null) {
            return "";
        }
        String n = number.trim();
        if (n.startsWith("sn")) {
            return n;
        }
        n = PhoneNumberUtils.stripSeparators(n);
        if (!n.startsWith("0") && !n.startsWith("+")) {
            return n;
        }
        String bare = null;
        try {
            bare = PhoneNumberHelper.toBareNumber(n);
        } catch (RuntimeException e) {
            bare = null;
        }
        if (TextUtils.isEmpty(bare)) {
            bare = PhoneNumberHelper.stripInternationalPrefix(n);
        }
        return bare;
    }

    static Conversation fromCursor(Cursor c) {
        Conversation conversation = new Conversation(c.getString(c.getColumnIndex("conv_obj_id")));
        conversation.rowId = c.getLong(c.getColumnIndex("_id"));
        String ids = c.getString(c.getColumnIndex("conv_id"));
        if (!TextUtils.isEmpty(ids)) {
            for (String number : ids.split(",")) {
                if (!TextUtils.isEmpty(number)) {
                    conversation.members.put(number, "");
                }
            }
        }
        conversation.state = c.getInt(c.getColumnIndex("conv_state"));
        conversation.name = c.getString(c.getColumnIndex("conv_name"));
        conversation.cachedName = c.getString(c.getColumnIndex("cached_name"));
        conversation.group = c.getInt(c.getColumnIndex("conv_type")) != 0;
        conversation.sender = c.getString(c.getColumnIndex("sender"));
        conversation.timestamp = c.getLong(c.getColumnIndex("timestamps"));
        conversation.lastMessage = c.getString(c.getColumnIndex("last_msg"));
        conversation.badge = c.getInt(c.getColumnIndex("badge"));
        conversation.hiddenList = c.getString(c.getColumnIndex("hidden_list"));
        conversation.lastSyncTs = c.getLong(c.getColumnIndex("last_parse_ts"));
        return conversation;
    }

    /**
     * The stored conversation with this id, from the store or else from the database; null when
     * there is none.
     */
    public static Conversation getById(String id) {
        Conversation conversation = ConversationStore.get().getConversation(id);
        if (conversation == null && id != null) {
            Cursor c = ConversationStore.getDatabase().query("_conversations", null,
                    "conv_obj_id = ?", new String[] { id }, null, null, null);
            if (c.moveToFirst()) {
                conversation = fromCursor(c);
            }
            c.close();
        }
        return conversation;
    }

    /**
     * The numbers of a participant map (see getParticipants()) other than the user's own.
     */
    public static String[] getNumbers(HashMap participants) {
        ArrayList<String> numbers = new ArrayList<String>();
        String own = AccountInfo.getUserNumber();
        for (Object key : participants.keySet()) {
            if (!own.equals(key)) {
                numbers.add((String) key);
            }
        }
        return numbers.toArray(new String[numbers.size()]);
    }

    /**
     * number -> display name of every member but the user.
     */
    public static HashMap<String, String> getParticipantMap(Conversation conversation) {
        LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
        String own = AccountInfo.getUserNumber();
        for (Map.Entry<String, String> entry : conversation.members.entrySet()) {
            if (!own.equals(entry.getKey())) {
                map.put(entry.getKey(), conversation.displayName(entry.getKey()));
            }
        }
        return map;
    }

    public static String[] getContactKeys(Conversation conversation) {
        return getNumbers(conversation.getParticipants());
    }

    public static String[] getParticipantNumbers(Conversation conversation) {
        return getNumbers(conversation.getParticipants());
    }

    /**
     * Splits a comma-separated id list (see getParticipantIds) into the numbers of the other
     * members.
     */
    public static String[] splitParticipants(String ids) {
        ArrayList<String> numbers = new ArrayList<String>();
        String own = AccountInfo.getUserNumber();
        if (ids != null) {
            for (String number : ids.split(",")) {
                if (!TextUtils.isEmpty(number) && !own.equals(number)) {
                    numbers.add(number);
                }
            }
        }
        return numbers.toArray(new String[numbers.size()]);
    }

    public String getId() {
        return objectId;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The other members' names joined by ", ".
     */
    public String getDefaultTitle() {
        String own = AccountInfo.getUserNumber();
        StringBuilder sb = new StringBuilder();
        for (String number : members.keySet()) {
            if (own.equals(number)) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(displayName(number));
        }
        if (sb.length() == 0 && !TextUtils.isEmpty(cachedName)) {
            return cachedName;
        }
        cachedName = sb.toString();
        return cachedName;
    }

    private String displayName(String number) {
        String display = members.get(number);
        if (TextUtils.isEmpty(display)) {
            display = number.startsWith("sn") ? number : "+" + number;
        }
        return display;
    }

    /**
     * Every member, own number included, as number -> {number -> display name}.
     */
    public HashMap getParticipants() {
        HashMap<String, HashMap<String, String>> participants = new LinkedHashMap<String, HashMap<String, String>>();
        for (String number : members.keySet()) {
            HashMap<String, String> entry = new HashMap<String, String>();
            entry.put(number, displayName(number));
            participants.put(number, entry);
        }
        return participants;
    }

    /**
     * The other members, with names and contact state read from the address book.
     */
    public List<Participant> getParticipants(Context context) {
        reloadParticipants(context, false);
        ArrayList<Participant> list = new ArrayList<Participant>();
        String own = AccountInfo.getUserNumber();
        for (String number : members.keySet()) {
            if (own.equals(number)) {
                continue;
            }
            Integer contactId = contactIds.get(number);
            list.add(new Participant(displayName(number), number, contactId != null && contactId != -1));
        }
        return list;
    }

    /**
     * The members' numbers joined by commas (the conv_id column).
     */
    public String getParticipantIds() {
        return TextUtils.join(",", members.keySet());
    }

    public List getMembers() {
        return new ArrayList<String>(members.keySet());
    }

    /**
     * number -> contact id, -1 for numbers not in the address book.
     */
    public Map getContactIds() {
        return contactIds;
    }

    /**
     * number -> photo id of the member's contact, for members with a photo.
     */
    public Map getPhotoIds() {
        return photoIds;
    }

    public Comparable getSortKey() {
        return Long.valueOf(timestamp);
    }

    public boolean isReadOnly() {
        return state == STATE_READ_ONLY;
    }

    public boolean isSaved() {
        return rowId != -1;
    }

    public boolean isGroup() {
        return group;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getBadge() {
        return badge;
    }

    /**
     * Writes the conversation row, inserting it the first time. Members added since the last save
     * become permanent.
     */
    public synchronized void save() {
        ContentValues values = new ContentValues();
        values.put("conv_obj_id", objectId);
        values.put("conv_id", getParticipantIds());
        values.put("conv_state", state);
        values.put("conv_name", name);
        values.put("cached_name", cachedName);
        values.put("conv_type", group ? 1 : 0);
        values.put("sender", sender);
        values.put("timestamps", timestamp);
        values.put("last_msg", lastMessage);
        values.put("badge", badge);
        values.put("hidden_list", hiddenList);
        values.put("last_parse_ts", lastSyncTs);
        SQLiteDatabase db = ConversationStore.getDatabase();
        if (rowId == -1) {
            rowId = db.insertOrThrow("_conversations", null, values);
        } else {
            db.update("_conversations", values, "_id = ?", new String[] { String.valueOf(rowId) });
        }
        pendingNumbers.clear();
    }

    /**
     * Saves, then tells the callback: a null error on success.
     */
    public void save(SaveCallback callback) {
        ParseException error = null;
        try {
            save();
        } catch (SQLException e) {
            error = new ParseException(ParseException.OTHER_CAUSE, e.getMessage());
        }
        if (callback != null) {
            callback.done(error);
        }
    }

    public void setDraft(String draft) {
        ConversationStore.putSetting("draft_" + objectId, draft);
    }

    public String getDraft() {
        return ConversationStore.getSetting("draft_" + objectId);
    }

    /**
     * Drops the members added since the last save.
     */
    public synchronized void clearPending() {
        for (String number : pendingNumbers) {
            members.remove(number);
        }
        pendingNumbers.clear();
        group = members.size() > 2;
    }

    /**
     * Adds a member (kept pending until the next save); false when already a member.
     */
    synchronized boolean addParticipant(String number, String displayName) {
        String key = toKey(number);
        if (TextUtils.isEmpty(key) || members.containsKey(key)) {
            return false;
        }
        members.put(key, displayName);
        pendingNumbers.add(key);
        group = members.size() > 2;
        participantsResolved = false;
        return true;
    }

    boolean hasMember(String number) {
        return members.containsKey(toKey(number));
    }

    /**
     * The SDK chat this conversation is sent through, -1 before one was made.
     */
    public long getChatId() {
        String value = ConversationStore.getSetting("chat_" + objectId);
        return TextUtils.isEmpty(value) ? -1 : Long.parseLong(value);
    }

    void setChatId(long chatId) {
        ConversationStore.putSetting("chat_" + objectId, String.valueOf(chatId));
    }

    /**
     * Stores a message of this conversation. direction 1 is a received message: it counts as
     * unread unless the conversation is open.
     */
    public void addMessage(ChatMessage message, int direction) {
        message.setConversation(this);
        message.setConversationId(objectId);
        if (message.getDate() == null) {
            message.setDate(new Date());
        }
        if (direction == 1 && message.getObjectId() == null) {
            message.setObjectId(message.getUuid());
        }
        ContentValues values = new ContentValues();
        values.put("_uuid", message.getUuid());
        values.put("_conversation_object_id", objectId);
        values.put("_object_id", message.getObjectId());
        values.put("_body", message.getText());
        values.put("_timeStamp", String.valueOf(message.getDate().getTime()));
        values.put("_from", message.getSenderId());
        values.put("_createdAt", String.valueOf(System.currentTimeMillis()));
        values.put("_state", message.getStatus());
        synchronized (this) {
            // the stored messages are read before this one is stored, so it is in the list once
            ArrayList<ChatMessage> list = getMessages();
            message.rowId = ConversationStore.getDatabase().insert("_messages", null, values);
            list.add(message);
            lastMessage = message.getText();
            sender = message.getSenderId();
            timestamp = message.getDate().getTime();
            if (direction == 1 && !objectId.equals(ChatManager.getInstance().getCurrentConversation())) {
                badge++;
            }
        }
        save();
    }

    /**
     * Writes a changed status or SDK id of a stored message.
     */
    void updateMessage(ChatMessage message) {
        ContentValues values = new ContentValues();
        values.put("_state", message.getStatus());
        values.put("_object_id", message.getObjectId());
        ConversationStore.getDatabase().update("_messages", values, "_id = ?",
                new String[] { String.valueOf(message.rowId) });
    }

    /**
     * The stored messages, oldest first.
     */
    public synchronized ArrayList<ChatMessage> getMessages() {
        if (messages == null) {
            messages = new ArrayList<ChatMessage>();
            Cursor c = ConversationStore.getDatabase().query("_messages", null,
                    "_conversation_object_id = ?", new String[] { objectId }, null, null, "_id ASC");
            while (c.moveToNext()) {
                ChatMessage message = new ChatMessage();
                message.rowId = c.getLong(c.getColumnIndex("_id"));
                message.setUuid(c.getString(c.getColumnIndex("_uuid")));
                message.setObjectId(c.getString(c.getColumnIndex("_object_id")));
                message.setText(c.getString(c.getColumnIndex("_body")));
                String ts = c.getString(c.getColumnIndex("_timeStamp"));
                message.setDate(new Date(TextUtils.isEmpty(ts) ? 0 : Long.parseLong(ts)));
                message.setSenderId(c.getString(c.getColumnIndex("_from")));
                message.setStatus(c.getInt(c.getColumnIndex("_state")));
                message.setConversation(this);
                message.setConversationId(objectId);
                messages.add(message);
            }
            c.close();
        }
        return messages;
    }

    /**
     * True when a message with this SDK id or uuid is stored.
     */
    boolean hasMessage(String messageId) {
        Cursor c = ConversationStore.getDatabase().query("_messages", new String[] { "_id" },
                "_conversation_object_id = ? AND (_object_id = ? OR _uuid = ?)",
                new String[] { objectId, messageId, messageId }, null, null, null);
        boolean found = c.getCount() > 0;
        c.close();
        return found;
    }

    /**
     * The oldest own message with this text that has no SDK id yet, or null.
     */
    ChatMessage findUnconfirmed(String text) {
        for (ChatMessage message : getMessages()) {
            if (message.getObjectId() == null && message.isOutgoing() && TextUtils.equals(text, message.getText())) {
                return message;
            }
        }
        return null;
    }

    /**
     * Deletes the given messages; the last remaining one becomes the conversation's last message.
     */
    public void removeMessages(List list) {
        SQLiteDatabase db = ConversationStore.getDatabase();
        for (Object item : list) {
            ChatMessage message = (ChatMessage) item;
            db.delete("_messages", "_id = ?", new String[] { String.valueOf(message.rowId) });
        }
        synchronized (this) {
            getMessages().removeAll(list);
            lastMessage = messages.isEmpty() ? null : messages.get(messages.size() - 1).getText();
        }
        save();
    }

    public void clearMessages() {
        ConversationStore.getDatabase().delete("_messages", "_conversation_object_id = ?", new String[] { objectId });
        synchronized (this) {
            getMessages().clear();
            lastMessage = null;
        }
        save();
    }

    /**
     * Reads the row and the messages again from the database.
     */
    public void refresh(Context context) {
        Conversation stored = null;
        Cursor c = ConversationStore.getDatabase().query("_conversations", null, "conv_obj_id = ?",
                new String[] { objectId }, null, null, null);
        if (c.moveToFirst()) {
            stored = fromCursor(c);
        }
        c.close();
        if (stored == null) {
            return;
        }
        synchronized (this) {
            rowId = stored.rowId;
            for (Iterator<String> it = members.keySet().iterator(); it.hasNext();) {
                if (!stored.members.containsKey(it.next())) {
                    it.remove();
                }
            }
            for (String number : stored.members.keySet()) {
                if (!members.containsKey(number)) {
                    members.put(number, "");
                }
            }
            pendingNumbers.clear();
            state = stored.state;
            name = stored.name;
            cachedName = stored.cachedName;
            group = stored.group;
            sender = stored.sender;
            timestamp = stored.timestamp;
            lastMessage = stored.lastMessage;
            badge = stored.badge;
            hiddenList = stored.hiddenList;
            lastSyncTs = stored.lastSyncTs;
            messages = null;
            participantsResolved = false;
        }
    }

    /**
     * Looks the members up in the address book: names, contact ids and photo ids. Done once unless
     * force is set.
     */
    public void reloadParticipants(Context context, boolean force) {
        if (participantsResolved && !force) {
            return;
        }
        ContactLookup lookup = ComposeIntentFactory.getInstance(context).getContactLookup();
        String own = AccountInfo.getUserNumber();
        for (String number : new ArrayList<String>(members.keySet())) {
            if (own.equals(number) || number.startsWith("sn")) {
                continue;
            }
            long[] ids = lookup.findContact("+" + number);
            if (ids == null) {
                contactIds.put(number, -1);
                photoIds.remove(number);
            } else {
                contactIds.put(number, (int) ids[0]);
                if (ids[1] > 0) {
                    photoIds.put(number, (int) ids[1]);
                } else {
                    photoIds.remove(number);
                }
                String contactName = lookup.nameForId(ids[0]);
                if (!TextUtils.isEmpty(contactName)) {
                    members.put(number, contactName);
                }
            }
        }
        participantsResolved = true;
    }

    public void markRead() {
        if (badge != 0) {
            badge = 0;
            save();
        }
    }

    void setReadOnly() {
        state = STATE_READ_ONLY;
        save();
    }

    void markDeleted() {
        state = STATE_DELETED;
        save();
    }

    /**
     * Removes the row, its messages and its settings.
     */
    void delete() {
        SQLiteDatabase db = ConversationStore.getDatabase();
        db.delete("_messages", "_conversation_object_id = ?", new String[] { objectId });
        db.delete("_conversations", "conv_obj_id = ?", new String[] { objectId });
        ConversationStore.putSetting("draft_" + objectId, null);
        ConversationStore.putSetting("chat_" + objectId, null);
        rowId = -1;
    }
}
