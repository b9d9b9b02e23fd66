/*
 * Copies conversations and messages from a per-user SQLite database on external storage into the
 * SDK chat database. migrateAccount opens the file, reads _conversations and _messages through
 * CursorMapper, then closes and deletes the file. insertConversationsAndMessages then writes Chat
 * rows and, if any succeeded, Message rows in one transaction. A message is linked to its chat by
 * matching its conversationObjectId against the conversation's object id, which maps to the row id
 * returned by the Chat insert. The number of chats inserted is returned and also given to
 * MessageStoreImpl as its cached count.
 */
package com.zalteria.sdk.android.internal.migration;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.text.TextUtils;

import com.zalteria.sdk.android.ZKConversation;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.internal.api.DebugLog;
import com.zalteria.sdk.android.internal.chat.ChatDatabase;
import com.zalteria.sdk.android.internal.main.MessageStoreImpl;
import com.zalteria.sdk.android.internal.main.chat.ChatStore;
import com.zalteria.sdk.android.internal.main.chat.MessageStore;
import com.zalteria.sdk.android.internal.storage.CursorMapper;
import com.zalteria.sdk.android.internal.storage.ImDbHelper;
import com.zalteria.sdk.android.internal.transfer.model.TransferData;
import com.zalteria.sdk.android.internal.transfer.model.TransferRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ConversationMigrator {

    /**
     * Carries one conversation from buildChatRows to buildMessageValues. rowId stays -1 until its
     * Chat insert succeeds, and only rows with a real id receive messages.
     */
    private static class ChatRow {
        public long rowId = -1;
        public String conversationId;
        public String chatName;
        public String chatSubject;
        public ZKConversation.ConversationState chatStatus;
        public String participants;
        public boolean isGroup;
    }

    private long insertConversationsAndMessages(String username,
                                                List<TransferRecord> conversations,
                                                List<TransferData> messages) {
        // A null or empty conversation list gives 0 and inserts no messages, because every message
        // needs a chat.
        if (conversations == null || conversations.isEmpty()) {
            return 0;
        }
        ChatDatabase chatDatabase = ChatDatabase.getInstance();
        SQLiteDatabase write = chatDatabase.getWritableDatabase();
        if (write == null) {
            return 0;
        }
        List<ChatRow> chatRows = buildChatRows(username, conversations);
        long count = 0;
        // All inserts share one transaction. SQLiteDatabase.insert returns -1 rather than throwing
        // on a failed row, so failed rows are skipped and the rest still commit. An exception ends
        // the transaction without setTransactionSuccessful, which rolls everything back.
        write.beginTransaction();
        try {
            for (ChatRow chatRow : chatRows) {
                ContentValues convValues = ChatStore.buildChatValues(chatRow.participants,
                        chatRow.chatName, chatRow.chatSubject, chatRow.isGroup, chatRow.chatStatus);
                long rowId = write.insert("Chat", null, convValues);
                if (rowId != -1) {
                    ++count;
                    chatRow.rowId = rowId;
                }
            }
            // Messages are built only after the chat inserts, since they need the row ids assigned
            // above.
            if (count > 0) {
                List<ContentValues> msgValues = buildMessageValues(username, chatRows, messages);
                for (ContentValues value : msgValues) {
                    write.insert("Message", null, value);
                }
            }
            write.setTransactionSuccessful();
        } finally {
            write.endTransaction();
        }

        // This counts chats inserted, not messages.
        return count;
    }

    private List<TransferRecord> readConversations(SQLiteDatabase imDb, String username) {
        Cursor convCursor = imDb.query("_conversations", null, null,
                null, null, null, null);
        if (convCursor == null) {
            return null;
        }
        List<TransferRecord> conversations = null;
        int count = convCursor.getCount();
        // An empty table gives an empty list and a null cursor gives null; either way
        // insertConversationsAndMessages returns 0.
        if (count == 0) {
            convCursor.close();
            return new ArrayList<TransferRecord>();
        }
        conversations = new ArrayList<TransferRecord>(count);
        while (convCursor.moveToNext()) {
            // Rows CursorMapper cannot map come back null and are skipped, so the list can be
            // shorter than the cursor count.
            TransferRecord parsed = CursorMapper.toConversation(convCursor, username);
            if (parsed == null) {
                continue;
            }
            DebugLog.logDebug("xxxx", "parse id: " + parsed.getObjectId());
            DebugLog.logDebug("xxxx", "conv  id: " + parsed.getConvId());
            conversations.add(parsed);
        }
        convCursor.close();
        return conversations;
    }

    /**
     * Builds one chat per conversation. A conversation with an empty participant string is
     * dropped, and its messages are later skipped for lack of a chat. The own username is removed
     * and "+" is prefixed to the rest. For example, "111,222,333" with username "222" gives
     * "+111,+333". Two or more remaining numbers force isGroup to true; otherwise the record's
     * isGroup() decides.
     */
    private List<ChatRow> buildChatRows(String username, List<TransferRecord> conversations) {
        List<ChatRow> chatRows = new ArrayList<ChatRow>(conversations.size());
        for (TransferRecord conversation : conversations) {
            ChatRow chat = new ChatRow();
            chat.conversationId = conversation.getObjectId();
            // The same "pl_" prefix is put on message ids in buildMessageValues.
            chat.chatName = "pl_" + conversation.getObjectId();
            chat.chatSubject = conversation.getSubject();
            chat.isGroup = conversation.isGroup();
            // Every migrated chat starts Inactive.
            chat.chatStatus = ZKConversation.ConversationState.Inactive;
            String desc = conversation.getParticipants();
            String toParse = desc;
            if (TextUtils.isEmpty(toParse)) {
                continue;
            }
            String[] numbers = toParse.split(",");
            // split drops trailing empty strings, so a value made only of commas, such as ",,",
            // gives a zero-length array and the conversation is dropped.
            if (numbers.length == 0) {
                continue;
            }
            StringBuilder sb = new StringBuilder(128);
            int idx = 0;
            for (String number : numbers) {
                // Exact string match: "+222" in the list does not match username "222", so it is
                // kept and becomes "++222". If every entry matches the username, participants ends
                // up empty but the chat is still added.
                if (username.equals(number)) {
                    continue;
                }
                if (idx > 0) {
                    sb.append(",");
                }
                sb.append("+").append(number);
                ++idx;
            }
            chat.participants = sb.toString();
            if (idx > 1) {
                chat.isGroup = true;
            }
            chatRows.add(chat);
        }

        return chatRows;
    }

    private List<TransferData> readMessages(SQLiteDatabase imDb, String username) {
        Cursor dbCursor = imDb.query("_messages", null, null,
                null, null, null, null);
        if (dbCursor == null) {
            return null;
        }
        List<TransferData> messages = null;
        int count = dbCursor.getCount();
        if (count == 0) {
            dbCursor.close();
            return new ArrayList<>();
        }
        messages = new ArrayList<>(count);
        while (dbCursor.moveToNext()) {
            // Unmapped rows are skipped here as well.
            TransferData parsed = CursorMapper.toMessage(dbCursor, username);
            if (parsed == null) {
                continue;
            }
            DebugLog.logDebug("xxxx", "parse id: " + parsed.objectId);
            DebugLog.logDebug("xxxx", "conv  id: " + parsed.conversationObjectId);
            DebugLog.logDebug("xxxx", "sender  : " + parsed.senderNumber);
            messages.add(parsed);
        }
        dbCursor.close();
        return messages;
    }

    private List<ContentValues> buildMessageValues(String username,
                                                   List<ChatRow> chatRows, List<TransferData> messages) {
        List<ContentValues> toInsert = new ArrayList<>(messages.size());
        if (chatRows.size() == 0) {
            toInsert = new ArrayList<>(0);
        } else {
            int size = chatRows.size();
            // Only chats that got a row id are mapped. If two conversations share an id, the later
            // one wins.
            HashMap<String, ChatRow> map = new HashMap<>(size);
            for (ChatRow row : chatRows) {
                if (row.rowId == -1) {
                    continue;
                }
                map.put(row.conversationId, row);
            }
            // Every migrated message is stored Inactive, by ordinal.
            int msgState = ZKMessage.ZKMessageState.Inactive.ordinal();
            for (TransferData message : messages) {
                // conversationObjectId is matched against ChatRow.conversationId.
                String convId = message.conversationObjectId;
                ChatRow selected = map.get(convId);
                // Messages whose conversation was dropped or failed to insert are skipped.
                if (selected == null || selected.rowId == -1) {
                    continue;
                }
                long chatId = selected.rowId;

                String fromId = "pl_" + message.uuid;
                String body = message.body;
                // Messages with a null or empty body are not migrated.
                if (TextUtils.isEmpty(body)) {
                    continue;
                }
                String archiveId = "";
                String senderPhone = "+" + message.senderNumber;
                String expiryTimeStamp = "";
                int senderType = ZKMessage.ZKMessageSenderType.Others.ordinal();
                double latitude = 0;
                double longitude = 0;
                String validity = "";
                int validFor = 0;
                boolean isDownloaded = false;
                // The sender is compared with the raw number, before the "+" is added, so the
                // username must match the stored form.
                if (username.equals(message.senderNumber)) {
                    senderType = ZKMessage.ZKMessageSenderType.Self.ordinal();
                }
                String readBeginTimeStamp = "0";
                double horizontalAccuracy = 0;
                double altitude = 0;
                String attachmentUrl = "";
                // Location stays 0,0, so hasLocationInfo is false for migrated messages. No
                // attachment is set, and nothing is marked downloaded.
                int attachmentType = 0;
                long deliveryTs = 0;
                String attachEncAlgo = "";
                // Arguments are positional and must follow the buildValues parameter order.
                // message.timestamp goes in the slot after senderPhone.
                ContentValues values = MessageStore.buildValues(fromId, archiveId,
                        body, msgState, senderType, senderPhone, message.timestamp, expiryTimeStamp, validity, latitude,
                        longitude, attachmentUrl, attachmentType, isDownloaded, chatId, readBeginTimeStamp, validFor, deliveryTs,
                        attachEncAlgo, horizontalAccuracy, altitude);
                toInsert.add(values);
            }
        }
        return toInsert;
    }

    public long migrateAccount(String username) {
        StringBuffer sb = new StringBuffer(200);
        // For username "555" this gives <external root>/LegacyMessenger/555/555.
        sb.append(Environment.getExternalStorageDirectory())
                .append(File.separatorChar).append("LegacyMessenger")
                .append(File.separatorChar).append(username)
                .append(File.separatorChar).append(username);
        String imDbPath = sb.toString();
        File imDbFile = new File(imDbPath);
        if (!imDbFile.exists()) {
            // No legacy database means nothing is migrated and the cached count stays as it was.
            return 0;
        }
        Context context = ZalteriaSdk.getContext();
        ImDbHelper imDbHelper = new ImDbHelper(context, imDbPath);
        SQLiteDatabase imDb = imDbHelper.getWritableDatabase();
        List<TransferRecord> conversations = readConversations(imDb, username);
        List<TransferData> messages = readMessages(imDb, username);
        imDb.close();
        // The source file is deleted before the insert runs, so a later call for the same user
        // finds no file and returns 0.
        imDbFile.delete();
        long count = insertConversationsAndMessages(username, conversations, messages);

        MessageStoreImpl messageStoreImpl = MessageStoreImpl.getInstance();
        // The chat count is narrowed to int for the cache.
        messageStoreImpl.setCachedCount((int)count);
        return count;
    }

}
