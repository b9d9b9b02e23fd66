package com.callator.android.IM;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.text.TextUtils;

import com.zalteria.sdk.android.ZKConversation;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.internal.main.Connector;
import com.zalteria.sdk.android.internal.main.chat.MessageStore;
import com.zalteria.sdk.android.internal.storage.ImDbHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The signed-in user's conversations, kept in memory and in the old IM database
 * (<external storage>/LegacyMessenger/<number>/<number>, the file and schema the SDK's
 * ConversationMigrator reads). Deleted conversations stay in the database as tombstones until
 * ConversationSync has pushed them.
 */
public class ConversationStore {

    private static ConversationStore instance;
    private static ImDbHelper helper;
    private static String helperUser;

    private final ArrayList<Conversation> conversations = new ArrayList<Conversation>();
    private final List<ConversationChangeListener> listeners = new CopyOnWriteArrayList<ConversationChangeListener>();
    private String loadedUser;

    /**
     * The store of the signed-in user, loaded on first use and again after the user changed.
     */
    public static synchronized ConversationStore get() {
        if (instance == null) {
            instance = new ConversationStore();
        }
        if (!AccountInfo.getUserNumber().equals(instance.loadedUser)) {
            instance.load();
        }
        return instance;
    }

    /**
     * Opens the IM database of the signed-in user. When the external folder cannot be made, the
     * database lives among the app's own databases.
     */
    static synchronized SQLiteDatabase getDatabase() {
        String user = AccountInfo.getUserNumber();
        if (TextUtils.isEmpty(user)) {
            user = "local";
        }
        if (helper == null || !user.equals(helperUser)) {
            if (helper != null) {
                helper.close();
            }
            File dir = new File(Environment.getExternalStorageDirectory(), "LegacyMessenger" + File.separator + user);
            String path = (dir.isDirectory() || dir.mkdirs()) ? new File(dir, user).getPath() : "im_" + user;
            helper = new ImDbHelper(ZalteriaSdk.getContext(), path);
            helperUser = user;
        }
        return helper.getWritableDatabase();
    }

    /**
     * A value of the _settings table, null when absent.
     */
    static String getSetting(String key) {
        String value = null;
        Cursor c = getDatabase().query("_settings", new String[] { "_value" }, "_key = ?", new String[] { key },
                null, null, null);
        if (c.moveToFirst()) {
            value = c.getString(0);
        }
        c.close();
        return value;
    }

    /**
     * Writes a value of the _settings table; null removes it.
     */
    static void putSetting(String key, String value) {
        SQLiteDatabase db = getDatabase();
        db.delete("_settings", "_key = ?", new String[] { key });
        if (value != null) {
            ContentValues values = new ContentValues();
            values.put("_key", key);
            values.put("_value", value);
            db.insert("_settings", null, values);
        }
    }

    /**
     * The id of the conversation mapped to an SDK chat, or null.
     */
    public static String findByChatId(long chatId) {
        String id = null;
        Cursor c = getDatabase().query("_settings", new String[] { "_key" }, "_key LIKE 'chat_%' AND _value = ?",
                new String[] { String.valueOf(chatId) }, null, null, null);
        if (c.moveToFirst()) {
            id = c.getString(0).substring("chat_".length());
        }
        c.close();
        return id;
    }

    /**
     * Reads the conversations again from the database.
     */
    synchronized void load() {
        loadedUser = AccountInfo.getUserNumber();
        conversations.clear();
        Cursor c = getDatabase().query("_conversations", null, "conv_state != ?",
                new String[] { String.valueOf(Conversation.STATE_DELETED) }, null, null, "timestamps DESC");
        while (c.moveToNext()) {
            conversations.add(Conversation.fromCursor(c));
        }
        c.close();
    }

    /**
     * The tombstones left by removeConversations.
     */
    List<Conversation> getDeleted() {
        ArrayList<Conversation> deleted = new ArrayList<Conversation>();
        Cursor c = getDatabase().query("_conversations", null, "conv_state = ?",
                new String[] { String.valueOf(Conversation.STATE_DELETED) }, null, null, null);
        while (c.moveToNext()) {
            deleted.add(Conversation.fromCursor(c));
        }
        c.close();
        return deleted;
    }

    /**
     * Brings the store in line with the SDK's chats: conversations marked deleted get their chats
     * removed and their rows dropped, chats without a conversation get one (unless its deletion is
     * pending) and messages the store lacks are added. Returns the ids of the conversations that
     * were added or got messages.
     */
    public Set<String> syncWithChats(Set pendingDeletes) {
        for (Conversation deleted : getDeleted()) {
            ChatStarter.remove(deleted);
            deleted.delete();
        }
        HashSet<String> changed = new HashSet<String>();
        Connector chats = ZalteriaSdk.getChatManager();
        Cursor cursor = chats.queryChats();
        if (cursor == null) {
            return changed;
        }
        try {
            while (cursor.moveToNext()) {
                long chatId = cursor.getLong(cursor.getColumnIndex("_id"));
                String id = findByChatId(chatId);
                if (id != null && pendingDeletes != null && pendingDeletes.contains(id)) {
                    continue;
                }
                Conversation conversation = id == null ? null : getConversation(id);
                if (conversation == null && id != null) {
                    // a conversation removed locally whose tombstone is gone already
                    continue;
                }
                if (conversation == null) {
                    conversation = importChat(chatId, chats.chatFromCursor(cursor));
                    changed.add(conversation.getId());
                }
                if (importMessages(conversation, chatId)) {
                    changed.add(conversation.getId());
                }
            }
        } finally {
            cursor.close();
        }
        return changed;
    }

    private Conversation importChat(long chatId, ZKConversation chat) {
        HashMap<String, String> others = new HashMap<String, String>();
        for (com.zalteria.sdk.android.Participant participant : chat.getParticipants()) {
            others.put(participant.getName(), participant.getNickname());
        }
        Conversation conversation = Conversation.create(others, chat.isGroup() ? chat.getDisplayName() : null);
        conversation.setChatId(chatId);
        return conversation;
    }

    private boolean importMessages(Conversation conversation, long chatId) {
        List<ZKMessage> messages = MessageStore.getInstance().getMessagesForChat(chatId);
        if (messages == null) {
            return false;
        }
        boolean changed = false;
        for (ZKMessage zkMessage : messages) {
            String body = zkMessage.getBody();
            String messageId = zkMessage.getMessageId();
            if (TextUtils.isEmpty(body) || TextUtils.isEmpty(messageId) || conversation.hasMessage(messageId)) {
                continue;
            }
            boolean own = zkMessage.getSenderType() == ZKMessage.ZKMessageSenderType.Self;
            if (own) {
                ChatMessage unconfirmed = conversation.findUnconfirmed(body);
                if (unconfirmed != null) {
                    unconfirmed.setObjectId(messageId);
                    unconfirmed.setStatus(ChatMessage.STATUS_SENT);
                    conversation.updateMessage(unconfirmed);
                    continue;
                }
            }
            ChatMessage message = new ChatMessage();
            message.setText(body);
            message.setUuid(messageId);
            message.setObjectId(messageId);
            message.setSenderId(own || zkMessage.getSender() == null ? AccountInfo.getUserId()
                    : Conversation.toKey(zkMessage.getSender().getName()));
            message.setStatus(own ? ChatMessage.STATUS_SENT : ChatMessage.STATUS_NEW);
            message.setDate(new Date(zkMessage.getCreationTimestamp()));
            boolean unread = !own && zkMessage.getState() != ZKMessage.ZKMessageState.Read;
            conversation.addMessage(message, unread ? 1 : 0);
            changed = true;
        }
        conversation.lastSyncTs = System.currentTimeMillis();
        conversation.save();
        return changed;
    }

    public synchronized int size() {
        return conversations.size();
    }

    /**
     * A copy of the list, so callers may sort it.
     */
    public synchronized ArrayList getConversations() {
        return new ArrayList<Conversation>(conversations);
    }

    public ArrayList getConversationList() {
        return getConversations();
    }

    public synchronized Conversation getConversation(String id) {
        for (Conversation conversation : conversations) {
            if (conversation.getId().equals(id)) {
                return conversation;
            }
        }
        return null;
    }

    /**
     * A writable conversation whose members are exactly the user and these numbers, or null.
     */
    synchronized Conversation findWith(Collection<String> numbers) {
        HashSet<String> keys = new HashSet<String>();
        for (String number : numbers) {
            keys.add(Conversation.toKey(number));
        }
        for (Conversation conversation : conversations) {
            if (!conversation.isReadOnly() && conversation.getMembers().size() == keys.size() + 1) {
                boolean all = true;
                for (String key : keys) {
                    all &= conversation.hasMember(key);
                }
                if (all) {
                    return conversation;
                }
            }
        }
        return null;
    }

    void add(Conversation conversation) {
        synchronized (this) {
            if (getConversation(conversation.getId()) != null) {
                return;
            }
            conversations.add(conversation);
        }
        notifyDataChanged();
    }

    /**
     * Removes the conversations with these ids (all of them for null) from the list and marks them
     * deleted; the next sync deletes their SDK chats.
     */
    public void removeConversations(HashSet ids) {
        ArrayList<Conversation> removed = new ArrayList<Conversation>();
        synchronized (this) {
            for (Iterator<Conversation> it = conversations.iterator(); it.hasNext();) {
                Conversation conversation = it.next();
                if (ids == null || ids.contains(conversation.getId())) {
                    removed.add(conversation);
                    it.remove();
                }
            }
        }
        for (Conversation conversation : removed) {
            conversation.markDeleted();
        }
        notifyDataChanged();
    }

    /**
     * Leaves the SDK chats of these conversations and deletes them with their messages.
     */
    public void deleteConversations(Set ids) {
        for (Object id : ids) {
            Conversation conversation = getConversation((String) id);
            if (conversation == null) {
                continue;
            }
            ChatStarter.remove(conversation);
            conversation.delete();
            synchronized (this) {
                conversations.remove(conversation);
            }
        }
        notifyDataChanged();
    }

    public void addListener(ConversationChangeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Drops every listener; the conversations stay loaded.
     */
    public void release() {
        listeners.clear();
    }

    void notifyDataChanged() {
        for (ConversationChangeListener listener : listeners) {
            listener.onDataChanged();
        }
    }
}
