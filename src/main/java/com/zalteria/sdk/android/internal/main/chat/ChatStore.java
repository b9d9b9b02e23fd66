package com.zalteria.sdk.android.internal.main.chat;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.zalteria.sdk.android.ZKConversation;
import com.zalteria.sdk.android.ZKConversation.ConversationState;
import com.zalteria.sdk.android.ZKConversation.ConversationType;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ContactEntry;
import com.zalteria.sdk.android.ContactGroup;
import com.zalteria.sdk.android.Participant;
import com.zalteria.sdk.android.internal.chat.ChatDatabase;
import com.zalteria.sdk.android.internal.chat.ChatListenerRegistry;
import com.zalteria.sdk.android.internal.chat.ChatSession;
import com.zalteria.sdk.android.internal.chat.ZKMessageImpl;
import com.zalteria.sdk.android.internal.main.AccountManager2;
import com.zalteria.sdk.android.internal.main.ContactRegistry;
import com.zalteria.sdk.android.internal.main.JNIBridge;
import com.zalteria.sdk.android.internal.main.ProfileManager;
import com.zalteria.sdk.android.internal.a.media.TextCapitalizer;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings ("unused")
public class ChatStore
{
    private static final String TAG = "[SDK_IM] -" + ChatStore.class.getSimpleName();

    public static ChatStore instance = null;

    // The column order here is relied on by readChat and readRecord, which read by index.
    public static final String getCreateTableSql()
    {
        return "CREATE TABLE IF NOT EXISTS Chat ("
             + " _id INTEGER PRIMARY KEY AUTOINCREMENT,"
             + " chatID TEXT,"
             + " participants TEXT,"
             + " name TEXT,"
             + " state INTEGER,"
             + " isUnread INTEGER,"
             + " badge INTEGER,"
             + " lastMsg INTEGER,"
             + " lastSender TEXT,"
             + " lastMsgBody TEXT,"
             + " lastMsgTS TEXT,"
             + " isGroupChat INTEGER,"
             + " isDisabled INTEGER,"
             + " chatType INTEGER,"
             + " profileID TEXT,"
             + " chatConfigUpdatedTS TEXT,"
             + " chatAvatarURL TEXT,"
             + " chatThumbnailURL TEXT,"
             + " chatDescription TEXT,"
             + " CONSTRAINT Message FOREIGN KEY (_id) REFERENCES Message (_id) ON DELETE SET NULL )";
    }

    // Light view of a row. id -1 means not read from the table; state defaults to Creating.
    public static class ChatRecord
    {
        public long id = -1;
        public String chatId;
        public boolean isGroupChat;
        public ConversationState state = ConversationState.Creating;
    }

    private ChatStore()
    {
    }

    // Double-checked creation, so the lock is taken only while no instance exists.
    public static ChatStore getInstance()
    {
        if (null == instance)
        {
            synchronized (ChatStore.class)
            {
                if (null == instance)
                {
                    instance = new ChatStore();
                }
            }
        }

        return instance;
    }

    // Edits a comma-separated participant list. Adding returns the member alone for an empty list,
    // the list plus ",member" when not yet present, and null when already present so the caller
    // writes nothing. Removing compares case-insensitively and drops empty entries: "+1,+2,,+3"
    // minus "+2" gives "+1,+3".
    private String updateParticipants(String participants, boolean newMember, String member)
    {
        String newList = null;

        if (newMember)
        {
            if (participants.isEmpty())
            {
                newList = member;
            }
            else if (!("," + participants + ",").contains("," + member + ","))
            {
                newList = participants + "," + member;
            }
        }
        else
        {
            String members[] = participants.split(",");

            if (null != members)
            {
                int numMembers = 0;
                StringBuffer list = new StringBuffer();
                for (String checkMember : members)
                {
                    if (!TextUtils.isEmpty(checkMember) && !checkMember.equalsIgnoreCase(member))
                    {
                        if (numMembers > 0)
                        {
                            list.append(",");
                        }

                        list.append(checkMember);

                        numMembers++;
                    }
                }

                newList = list.toString();
            }
        }

        return newList;
    }

    // Close failures are ignored so lookups still return their value.
    private void closeCursor(Cursor cursor)
    {
        try
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        catch (Exception ex)
        {
        }
    }

    // If chatType already exists the first ALTER throws and the second is skipped, so running this
    // again leaves the table unchanged.
    public static void addChatTypeAndProfileColumns(SQLiteDatabase db)
    {
        try
        {
            db.execSQL("ALTER TABLE Chat ADD chatType INTEGER");
            db.execSQL("ALTER TABLE Chat ADD profileID TEXT");
        }
        catch (SQLiteException sle)
        {
        }
    }

    // The first ALTER that fails ends the block; the columns after it are not added.
    public static void addChatConfigColumns(SQLiteDatabase db)
    {
        try
        {
            db.execSQL("ALTER TABLE Chat ADD chatConfigUpdatedTS TEXT");
            db.execSQL("ALTER TABLE Chat ADD chatAvatarURL TEXT");
            db.execSQL("ALTER TABLE Chat ADD chatThumbnailURL TEXT");
            db.execSQL("ALTER TABLE Chat ADD chatDescription TEXT");
        }
        catch (SQLiteException sle)
        {
        }
    }

    // Same row shape as createOrGetChat but without chatType and profileID; a null name is stored
    // as "".
    public static ContentValues buildChatValues(String participants,
                                                String chatId,
                                                String name,
                                                boolean isGroupChat,
                                                ConversationState state)
    {
        ContentValues initialValues = new ContentValues();

        initialValues.put("chatID", chatId);
        initialValues.put("isGroupChat", isGroupChat ? 1 : 0);
        initialValues.put("isDisabled", 0);
        initialValues.put("lastSender", "");
        initialValues.put("name", null == name ? "" : name);
        initialValues.put("participants", participants);
        initialValues.put("state", state.ordinal());
        initialValues.put("lastMsgTS", System.currentTimeMillis());

        return initialValues;
    }

    // Applies a group change to the IM row for chatId. A non-empty title takes precedence and only
    // renames; otherwise the member, normalised to a leading "+", is added when isActive or
    // removed when not. Returns the number of rows updated.
    public synchronized int updateMember(String chatId, String groupTitle, String member, boolean isActive)
    {
        int count = 0;
        ChatRecord entry = findRecord(chatId, "", ConversationType.IM);
        if (null != entry)
        {
            ContentValues value = new ContentValues();
            if (!TextUtils.isEmpty(groupTitle))
            {
                value.put("name", groupTitle);
            }
            else if (!TextUtils.isEmpty(member))
            {
                // Member numbers are stored with a leading "+", so "4612" is compared and saved as
                // "+4612".
                String number = member;

                if (!number.startsWith("+"))
                {
                    number = "+" + number;
                }

                String participants = findParticipants(chatId);
                if (null == participants)
                {
                    // the chat is not stored yet: create it when the member joins
                    if (isActive)
                    {
                        count = 1;

                        String target = member;
                        if (!target.startsWith("+"))
                        {
                            target = "+" + target;
                        }

                        insertChat(target, chatId, "", true, ConversationState.Created);
                    }

                    return count;
                }

                // A change for the registered phone moves this chat's own state: joining marks it
                // Created, leaving marks it Left, or finishes a pending delete natively.
                if (AccountManager2.getInstance().isOwnNumber(number))
                {
                    if (isActive)
                    {
                        if (entry.state != ConversationState.Created)
                        {
                            value.put("state", ConversationState.Created.ordinal());
                        }
                    }
                    else
                    {
                        if (entry.state == ConversationState.Deleting)
                        {
                            JNIBridge.getBridge().deleteChat(chatId, true);
                        }
                        else
                        {
                            value.put("state", ConversationState.Left.ordinal());
                        }
                    }
                }
                else if (isActive)
                {
                    if (entry.state == ConversationState.Creating)
                    {
                        value.put("state", ConversationState.Created.ordinal());
                    }
                }

                String updatedParticipants = updateParticipants(participants, isActive, number);
                if (null != updatedParticipants)
                {
                    value.put("participants", updatedParticipants);
                }
            }

            // The table is updated and listeners notified only when something was put into the
            // values.
            if (value.size() > 0)
            {
                String whereClauses = "chatID =?";
                String[] whereArgs = { String.valueOf(chatId) };
                count = ChatDatabase.getInstance().update("Chat", value, whereClauses, whereArgs);

                ChatListenerRegistry.getInstance().notifyChatsListChanged();
            }
        }

        return count;
    }

    // Returns the _id of the first non-Inactive row matching chatID and profile, or -1. A null or
    // empty profile matches rows stored with "". The id is read as an int.
    public long findChatId(String chatId, String profileId)
    {
        long rowId = -1;
        if (!TextUtils.isEmpty(chatId))
        {
            String profile = (TextUtils.isEmpty(profileId)) ? "" : profileId;

            Cursor cursor = null;

            String[] projection = { "_id" };
            String whereClauses = "chatID = ? AND state != ? AND profileID = ? ";
            String[] whereArgs = { chatId, "" + ConversationState.Inactive.ordinal(), profile };

            cursor = ChatDatabase.getInstance().query("Chat", projection, whereClauses, whereArgs, null, null, null);
            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                rowId = cursor.getInt(0);
            }
            else
            {
                rowId = -1;
            }

            closeCursor(cursor);
        }

        return rowId;
    }

    // IM chats are always stored with an empty profileID, which is what findRecordByChatId and the
    // profile-free queries match on.
    public synchronized long insertChat(String participants,
                                        String chatId,
                                        String name,
                                        boolean isGroupChat,
                                        ConversationState state)
    {
        return createOrGetChat(participants, chatId, name, isGroupChat, state, ConversationType.IM, "");
    }

    public synchronized long createOrGetChat(String participants,
                                             String chatId,
                                             String name,
                                             boolean isGroupChat,
                                             ConversationState state,
                                             ConversationType chatType,
                                             String profileID)
    {
        long rowId = -1;

        // Existing means same chatID, profile and type and not Inactive; in that case no row is
        // written and the existing _id is returned.
        if (exists(chatId, profileID, chatType))
        {
            rowId = findChatId(chatId, profileID);
        }
        else
        {

            ContentValues initialValues = new ContentValues();

            initialValues.put("chatID", chatId);
            initialValues.put("isGroupChat", isGroupChat ? 1 : 0);
            initialValues.put("isDisabled", 0);
            initialValues.put("lastSender", "");
            initialValues.put("name", name);
            initialValues.put("participants", participants);
            initialValues.put("state", state.ordinal());
            initialValues.put("lastMsgTS", System.currentTimeMillis());
            initialValues.put("chatType", chatType.ordinal());
            initialValues.put("profileID", profileID);

            // A failed insert is swallowed and the method returns -1, so callers must check for
            // it.
            try
            {
                rowId = ChatDatabase.getInstance().insert("Chat", null, initialValues);
            }
            catch (Exception ex)
            {
            }
        }

        return rowId;
    }

    // Newest first; the caller closes the cursor.
    private Cursor queryByState(ConversationState state)
    {
        String whereClauses = "state == ? ";
        String[] whereArgs = { "" + state.ordinal() };

        Cursor cursor = ChatDatabase.getInstance().query("Chat",
                                                         null /* projection */,
                                                         whereClauses,
                                                         whereArgs /* selectionArgs */,
                                                         null /* groupBy */,
                                                         null /* having */,
                                                         "lastMsgTS DESC");

        return cursor;
    }

    // A negative limit means no limit. Deleting chats are hidden and the newest come first. The
    // caller closes the cursor.
    public Cursor queryChats(int limit)
    {
        String whereClauses = "state != ?";
        String[] whereArgs = { "" + ConversationState.Deleting.ordinal() };

        Cursor cursor = null;

        if (limit < 0)
        {
            cursor = ChatDatabase.getInstance().query("Chat",
                                                      null /* projection */,
                                                      whereClauses,
                                                      whereArgs /* selectionArgs */,
                                                      null /* groupBy */,
                                                      null /* having */,
                                                      "lastMsgTS DESC");
        }
        else
        {
            String limitCount = limit + "";
            cursor = ChatDatabase.getInstance().query("Chat",
                                                      null /* projection */,
                                                      whereClauses,
                                                      whereArgs /* selectionArgs */,
                                                      null /* groupBy */,
                                                      null /* having */,
                                                      "lastMsgTS DESC",
                                                      limitCount);
        }

        return cursor;
    }

    public Cursor queryChatsFiltered(boolean showInactiveChats)
    {
        Cursor cursor;
        if (!showInactiveChats)
        {
            cursor = queryInactiveChats();
        }
        else
        {
            String whereClauses = "state != ? AND state != ? AND profileID == ? AND participants != ?";
            String[] whereArgs = { "" + ConversationState.Deleting.ordinal(), "" + ConversationState.Inactive.ordinal(), "", "''" };

            cursor = ChatDatabase.getInstance().query("Chat",
                                                      null /* projection */,
                                                      whereClauses,
                                                      whereArgs /* selectionArgs */,
                                                      null /* groupBy */,
                                                      null /* having */,
                                                      "lastMsgTS DESC");
        }

        return cursor;
    }

    public static ConversationType toChatType(int data)
    {
        // Negative values fall back to the first constant; a value past the last constant throws
        // ArrayIndexOutOfBoundsException.
        return ConversationType.values()[data < 0 ? 0 : data];
    }

    // States are stored as ordinals, so these cases must follow the enum's order. Unknown values
    // read as Creating.
    public static ConversationState toChatState(int state)
    {
        switch (state)
        {
            case 0:
            {
                return ConversationState.Creating;
            }
            case 1:
            {
                return ConversationState.Created;
            }
            case 2:
            {
                return ConversationState.Deleting;
            }
            case 3:
            {
                return ConversationState.Leaving;
            }
            case 4:
            {
                return ConversationState.Left;
            }
            case 5:
            {
                return ConversationState.Inactive;
            }
            default:
            {
                return ConversationState.Creating;
            }
        }
    }

    public ChatSession readChat(Cursor c)
    {
        ChatSession entry = new ChatSession();

        // Reads by column position, so the indices follow the CREATE TABLE order: 0 _id, 1 chatID,
        // 3 name, 4 state, 5 isUnread, 6 badge, 8 lastSender, 9 lastMsgBody, 10 lastMsgTS, 11
        // isGroupChat, 13 chatType, 14 profileID, 15 chatConfigUpdatedTS, 18 chatDescription.
        // Reordering the schema or the ALTER migrations breaks this mapping.
        entry.setLocalId(c.getInt(0));
        entry.setJid(c.getString(1));
        entry.setProfileId(c.getString(14));

        String lastSender = c.getString(8);
        if (!TextUtils.isEmpty(lastSender))
        {
            Participant contacts = new Participant();
            contacts.setName(lastSender);

            List<ContactEntry> contactEntries = ContactRegistry.getInstance().getContactsByNumber(lastSender);
            if (contactEntries != null && contactEntries.size() > 0)
            {
                contacts.setId(contactEntries.get(0).getId());
                contacts.setNickname(contactEntries.get(0).getLabel());
            }

            entry.setLastSender(contacts);
        }

        int isGrp = c.getInt(11);
        String name = c.getString(3);
        entry.setGroup(isGrp != 0);
        entry.setDisplayName(name);
        // Index 6 is badge, so the unread value here is the badge count, while index 5 (isUnread)
        // feeds setNotify below.
        entry.setUnread(c.getInt(6));
        entry.setLastText(c.getString(9));
        entry.setState(toChatState(c.getInt(4)));

        String lastMsgTS = c.getString(10);
        if (!TextUtils.isEmpty(lastMsgTS))
        {
            // lastMsgTS is a TEXT column holding a number written as a long, so a non-numeric
            // value would throw NumberFormatException here.
            entry.setLastActivity(Long.parseLong(lastMsgTS));
        }
        entry.setNotify(c.getInt(5) == 1);
        entry.setChatType(toChatType(c.getInt(13)));

        String lastRead = c.getString(15);
        if (!TextUtils.isEmpty(lastRead))
        {
            // Index 15 is chatConfigUpdatedTS, which touchConfigTimestamp writes in seconds, not
            // milliseconds like lastMsgTS.
            entry.setLastRead(Long.parseLong(lastRead));
        }

        entry.setExtraInfo(c.getString(18));

        return entry;
    }

    // Returns null when no row has this chatID and "" when the row's participants are empty or
    // NULL; updateMember uses null to tell a missing chat.
    public String findParticipants(String chatId)
    {
        String data = null;

        Cursor cursor = null;

        String[] columns = { "participants" };
        String whereClauses = "chatID = ?";
        String[] whereArgs = { chatId };

        cursor = ChatDatabase.getInstance().query("Chat", columns, whereClauses, whereArgs, null, null, null);
        if (cursor != null && cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            data = cursor.getString(0);
            if (TextUtils.isEmpty(data))
            {
                data = "";
            }
        }

        closeCursor(cursor);

        return data;
    }

    // Uses the same column positions as readChat: 0 _id, 1 chatID, 4 state, 11 isGroupChat.
    private ChatRecord readRecord(Cursor c)
    {
        int state = c.getInt(4);
        ChatRecord entry = new ChatRecord();

        entry.id = c.getLong(0);
        entry.chatId = c.getString(1);
        entry.isGroupChat = (c.getInt(11) != 0);
        entry.state = toChatState(state);
        return entry;
    }

    // For IM the profileId argument is ignored and the row with an empty profileID is looked up.
    public ChatRecord findRecord(String jid, String profileId, ConversationType chatType)
    {
        ChatRecord record = null;
        if (!TextUtils.isEmpty(jid))
        {
            if (chatType == ConversationType.IM)
            {
                record = findRecordByChatId(jid);
            }
            else
            {
                Cursor cursor = ChatDatabase.getInstance().query("Chat", null /* projection */,
                                                                 "chatID = ? AND profileID = ? AND chatType = ?",
                                                                 new String[] { jid, profileId, String.valueOf(chatType.ordinal()) }, null,
                                                                 null, null);

                if (cursor != null && cursor.getCount() > 0)
                {
                    cursor.moveToFirst();
                    record = readRecord(cursor);
                }

                closeCursor(cursor);
            }
        }

        return record;
    }

    public String getChatIdById(long id)
    {
        String chatId = null;

        Cursor cursor = null;

        String[] columns = { "chatID" };
        String whereClauses = "_id =?";
        String[] whereArgs = { String.valueOf(id) };

        cursor = ChatDatabase.getInstance().query("Chat", columns, whereClauses, whereArgs, null, null, null);

        if (cursor != null && cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            chatId = cursor.getString(0);
        }
        closeCursor(cursor);

        return chatId;
    }

    public ArrayList<String> getLeavingChatIds()
    {
        return listChatIdsByState(ConversationState.Leaving);
    }

    // Ids come back newest first; an empty list when nothing matches.
    private ArrayList<String> listChatIdsByState(ConversationState state)
    {
        String[] whereArgs = { "" + state.ordinal() };
        String[] columns = { "chatID" };
        String whereClauses = "state == ? ";

        Cursor cursor = ChatDatabase.getInstance().query("Chat",
                                                         columns,
                                                         whereClauses,
                                                         whereArgs /* selectionArgs */,
                                                         null /* groupBy */,
                                                         null /* having */,
                                                         "lastMsgTS DESC");

        ArrayList<String> chatIds = new ArrayList<String>();
        if (cursor != null && cursor.getCount() > 0)
        {
            for (int index = 0; index < cursor.getCount(); index++)
            {
                cursor.moveToPosition(index);

                chatIds.add(cursor.getString(0));
            }
        }

        closeCursor(cursor);

        return chatIds;
    }

    // Messages of the chat are removed before the chat row itself.
    public int deleteById(long id)
    {
        int count = 0;

        String whereClauses = "_id =?";
        String[] whereArgs = { String.valueOf(id) };

        MessageStore.getInstance().deleteChat(id);

        count = ChatDatabase.getInstance().delete("Chat", whereClauses, whereArgs);

        return count;
    }

    // Returns the raw state ordinal, or -1 when no row has this chatID.
    public int getStateByChatId(String chatId)
    {
        int data = -1;
        Cursor cursor = null;

        String[] whereArgs = { String.valueOf(chatId) };
        String[] columns = { "state" };
        String whereClauses = "chatID =?";

        cursor = ChatDatabase.getInstance().query("Chat", columns, whereClauses, whereArgs, null, null, null);

        if (cursor != null && cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            data = cursor.getInt(0);
        }

        closeCursor(cursor);

        return data;
    }

    // Returns an empty list rather than null when the query yields no cursor.
    public ArrayList<ChatRecord> getDeletingRecords()
    {
        Cursor cursor = queryByState(ConversationState.Deleting);
        if (null == cursor)
        {
            return new ArrayList<ChatRecord>(0);
        }

        int count = cursor.getCount();
        ArrayList<ChatRecord> records = new ArrayList<ChatRecord>(count);
        while (cursor.moveToNext())
        {
            ChatRecord record = readRecord(cursor);
            records.add(record);
        }

        cursor.close();

        return records;

    }

    // Only Inactive rows match; the first condition never excludes one of them.
    public Cursor queryInactiveChats()
    {
        String whereClauses = "state != ? AND state == ?";
        String[] whereArgs = { "" + ConversationState.Deleting.ordinal(), "" + ConversationState.Inactive.ordinal() };

        Cursor cursor = ChatDatabase.getInstance().query("Chat",
                                                         null, /* projection */
                                                         whereClauses,
                                                         whereArgs /* selectionArgs */,
                                                         null /* groupBy */,
                                                         null /* having */,
                                                         "lastMsgTS DESC");

        return cursor;
    }

    // Returns "" when no row exists, but a stored NULL comes back as null.
    public String getParticipants(String chatId)
    {
        String participants = "";

        String whereClauses = "chatID =?";
        Cursor cursor = null;
        String[] whereArgs = { String.valueOf(chatId) };
        String[] columns = { "participants" };

        cursor = ChatDatabase.getInstance().query("Chat", columns, whereClauses, whereArgs, null, null, null);

        if (cursor != null && cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            participants = cursor.getString(0);
        }

        closeCursor(cursor);

        return participants;
    }

    public ArrayList<ZKConversation> getAllChats()
    {
        String whereClauses = "state != ? AND state != ? AND profileID == ? AND participants != ?";
        String[] whereArgs = { "" + ConversationState.Deleting.ordinal(), "" + ConversationState.Inactive.ordinal(), "", "''" };

        Cursor cursor = ChatDatabase.getInstance().query("Chat",
                                                         null, /* projection */
                                                         whereClauses,
                                                         whereArgs /* selectionArgs */,
                                                         null /* groupBy */,
                                                         null /* having */,
                                                         "lastMsgTS DESC");

        ArrayList<ZKConversation> items = new ArrayList<ZKConversation>();
        if (null != cursor)
        {
            for (int i = 0; i < cursor.getCount(); i++)
            {
                cursor.moveToPosition(i);
                items.add(readChat(cursor));
            }
        }

        closeCursor(cursor);

        return items;
    }

    public int setState(long id, ConversationState state)
    {
        int count = 0;

        String whereClauses = "_id =?";
        String[] whereArgs = { String.valueOf(id) };

        ContentValues value = new ContentValues();
        value.put("state", state.ordinal());

        count = ChatDatabase.getInstance().update("Chat", value, whereClauses, whereArgs);

        return count;
    }

    // Same aggregate as getTotalBadge, limited to one profile and chat type.
    public int sumBadge(String profileId, ConversationType chatType)
    {
        int sum = 0;

        Cursor cursor = null;

        String[] columns = { "SUM(badge)" };
        String whereClauses = "profileID = ? AND chatType = ?";
        String[] whereArgs = { profileId, String.valueOf(chatType.ordinal()) };

        cursor = ChatDatabase.getInstance().query("Chat", columns, whereClauses, whereArgs, null, null, "lastMsgTS DESC");

        if (cursor != null && cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            sum = cursor.getInt(0);
        }

        closeCursor(cursor);

        return sum;
    }

    // An aggregate always yields one row; with no matching chats SUM is NULL, which getInt reads
    // as 0.
    public int getTotalBadge()
    {
        int sum = 0;

        Cursor cursor = null;

        String[] columns = { "SUM(badge)" };

        String whereClauses = "badge != ? AND state != ? AND profileID = ?";
        String[] whereArgs = { "0", "" + ConversationState.Deleting.ordinal(), "" };

        cursor = ChatDatabase.getInstance().query("Chat", columns, whereClauses, whereArgs, null, null, "lastMsgTS DESC");

        if (cursor != null && cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            sum = cursor.getInt(0);
        }

        closeCursor(cursor);

        return sum;
    }

    private int getBadge(long id)
    {
        int badge = 0;
        Cursor cursor = null;

        String whereClauses = "_id =?";
        String[] whereArgs = { String.valueOf(id) };
        String[] columns = { "badge" };

        cursor = ChatDatabase.getInstance().query("Chat", columns, whereClauses, whereArgs, null, null, null);

        if (cursor != null && cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            badge = cursor.getInt(0);
        }

        closeCursor(cursor);

        return badge;
    }

    public int setBadge(long id, int badge)
    {
        int count = 0;

        String whereClauses = "_id =?";
        String[] whereArgs = { String.valueOf(id) };

        ContentValues value = new ContentValues();
        value.put("badge", badge);
        count = ChatDatabase.getInstance().update("Chat", value, whereClauses, whereArgs);
        return count;
    }

    public boolean isGroupChat(long id)
    {
        int isGroupChat = 0;
        Cursor cursor = null;

        String whereClauses = "_id = ?";
        String[] whereArgs = { String.valueOf(id) };
        String[] columns = { "isGroupChat" };

        cursor = ChatDatabase.getInstance().query("Chat", columns, whereClauses, whereArgs, null, null, null);

        if (cursor != null && cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            isGroupChat = cursor.getInt(0);
        }

        closeCursor(cursor);

        return isGroupChat > 0;
    }

    // Returns null when no row has this _id.
    public ChatSession getChatById(long id)
    {
        ChatSession chat = null;

        String whereClauses = "_id =?";
        String[] whereArgs = { String.valueOf(id) };

        Cursor cursor = ChatDatabase.getInstance().query("Chat", null /*columns*/, whereClauses, whereArgs, null, null, null);
        if (null != cursor && cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            chat = readChat(cursor);
        }

        closeCursor(cursor);

        return chat;
    }

    // Returns the first row with this chatID, whatever its profile, or null.
    public ChatSession getChatByChatId(String chatId)
    {
        ChatSession chat = null;

        String whereClauses = "chatID =?";
        String[] whereArgs = { chatId };

        Cursor cursor = ChatDatabase.getInstance().query("Chat", null /*columns*/, whereClauses, whereArgs, null, null, null);
        if (null != cursor && cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            chat = readChat(cursor);
        }

        closeCursor(cursor);

        return chat;
    }

    // Returns "" when no row exists, but a stored NULL comes back as null.
    public String getAvatarUrl(String chatId)
    {
        String avatarUrl = "";

        String whereClauses = "chatID =?";
        Cursor cursor = null;
        String[] whereArgs = { String.valueOf(chatId) };
        String[] columns = { "chatAvatarURL" };

        cursor = ChatDatabase.getInstance().query("Chat", columns, whereClauses, whereArgs, null, null, null);

        if (cursor != null && cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            avatarUrl = cursor.getString(0);
        }

        closeCursor(cursor);

        return avatarUrl;
    }

    // Returns "" when no row exists, but a stored NULL comes back as null.
    public String getThumbnailUrl(String chatId)
    {
        String thumbnailUrl = "";

        String whereClauses = "chatID =?";
        Cursor cursor = null;
        String[] whereArgs = { String.valueOf(chatId) };
        String[] columns = { "chatThumbnailURL" };

        cursor = ChatDatabase.getInstance().query("Chat", columns, whereClauses, whereArgs, null, null, null);

        if (cursor != null && cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            thumbnailUrl = cursor.getString(0);
        }

        closeCursor(cursor);

        return thumbnailUrl;
    }

    public int updateAvatarUrls(String chatId, String avatarUrl, String thumbnailUrl)
    {
        int count = 0;

        String whereClauses = "chatID =?";
        String[] whereArgs = { chatId };

        ContentValues value = new ContentValues();
        value.put("chatAvatarURL", avatarUrl);
        value.put("chatThumbnailURL", thumbnailUrl);

        count = ChatDatabase.getInstance().update("Chat", value, whereClauses, whereArgs);

        return count;
    }

    public int touchConfigTimestamp(String chatId)
    {
        int count = 0;

        String whereClauses = "chatID =?";
        String[] whereArgs = { chatId };

        ContentValues value = new ContentValues();
        // Stored in seconds: 1700000000123 ms becomes 1700000000.
        value.put("chatConfigUpdatedTS", (System.currentTimeMillis() / 1000));

        count = ChatDatabase.getInstance().update("Chat", value, whereClauses, whereArgs);

        return count;
    }

    public int updateDescription(String chatId, String description)
    {
        int count = 0;

        String whereClauses = "chatID =?";
        String[] whereArgs = { chatId };

        ContentValues value = new ContentValues();
        value.put("chatDescription", description);

        count = ChatDatabase.getInstance().update("Chat", value, whereClauses, whereArgs);

        return count;
    }

    // The "1" clause matches every row; messages are cleared afterwards.
    public void clearAll()
    {
        ChatDatabase.getInstance().delete("Chat", "1", (String[]) null);

        MessageStore ms = MessageStore.getInstance();
        ms.clearAll();
    }

    // Returns -1 for an empty name and 0 when no record is found. The update matches by chatID
    // only, so every row with this chatID is renamed.
    public int updateName(String jid, String name, ConversationType chatType)
    {
        int count = 0;
        if (TextUtils.isEmpty(name))
        {
            count = -1;
        }
        else
        {
            String profileId = ProfileManager.getInstance().getActiveProfile().getProfileId();
            ChatRecord entry = findRecord(jid, profileId, chatType);
            if (null != entry)
            {
                ContentValues value = new ContentValues();
                if (!TextUtils.isEmpty(name))
                {
                    value.put("name", name);
                }

                if (value.size() > 0)
                {
                    String whereClauses = "chatID =?";
                    String[] whereArgs = { String.valueOf(jid) };
                    count = ChatDatabase.getInstance().update("Chat", value, whereClauses, whereArgs);
                }
            }
        }

        return count;
    }

    public boolean exists(String jid, String profileId, ConversationType chatType)
    {
        int count = 0;
        Cursor cursor = null;
        // Inactive rows never count as existing, so createOrGetChat inserts a fresh row for a chat
        // whose only row is Inactive.
        String[] whereArgs = { jid, "" + ConversationState.Inactive.ordinal(), profileId, String.valueOf(chatType.ordinal()) };
        cursor = ChatDatabase.getInstance().query("Chat",
                                                  null /*columns*/,
                                                  "chatID = ? AND state != ? AND profileID = ? AND chatType = ?",
                                                  whereArgs,
                                                  null,
                                                  null,
                                                  null);
        if (null != cursor)
        {
            count = cursor.getCount();
            cursor.close();
        }

        return count > 0;
    }

    public void refreshLastMessage(long chatId, boolean isOutgoing, boolean update)
    {
        refreshLastMessage(chatId, false, isOutgoing, update);
    }

    // Copies the latest message's sender, body, timestamp and id onto the chat row. A message in
    // Deleting state counts as no message, which clears sender and body but leaves lastMsgTS and
    // badge as they were.
    public synchronized void refreshLastMessage(long row, boolean filterApiMsg, boolean isOutgoing, boolean hasNewMsg)
    {
        MessageStore store = MessageStore.getInstance();
        ZKMessageImpl last = store.getLatestMessage(row, filterApiMsg);
        String whereClauses = "_id =?";
        String[] whereArgs = { String.valueOf(row) };

        ContentValues value = new ContentValues();
        if (null != last && last.getState() == ZKMessage.ZKMessageState.Deleting)
        {
            last = null;
        }

        if (null != last)
        {
            if (last.getSenderType() == ZKMessage.ZKMessageSenderType.System)
            {
                value.put("lastSender", "");
            }
            else if (null != last.getSender() && null != last.getSender().getName())
            {
                value.put("lastSender", last.getSender().getName());
            }
            else
            {
                value.put("lastSender", "");
            }

            value.put("lastMsgTS", last.getCreationTimestamp());
            // The badge changes only when the latest message came from others and API messages are
            // not filtered: a new incoming message adds one (3 becomes 4), anything else resets it
            // to 0.
            if (!filterApiMsg && last.getSenderType() == ZKMessage.ZKMessageSenderType.Others)
            {
                value.put("badge", (!isOutgoing && hasNewMsg) ? getBadge(row) + 1 : 0);
            }

            // Messages with a validity period never expose their body in the chat list.
            if (last.getValidFor() > 0)
            {
                String lastMsgBody = "Secure Message";
                value.put("lastMsgBody", lastMsgBody);
            }
            else
            {
                value.put("lastMsgBody", last.getBody());

                String lastMsgBody;
                // An attachment with an empty body overrides the body put above with the
                // attachment type followed by " Attachment".
                if (last.getAttachmentType() != ZKMessage.ZKAttachmentType.NONE && TextUtils.isEmpty(last.getBody()))
                {
                    ZKMessage.ZKAttachmentType type = last.getAttachmentType();
                    lastMsgBody = TextCapitalizer.capitalizeFirst(type.getValue()) + " Attachment";

                    value.put("lastMsgBody", lastMsgBody);
                }
            }

            value.put("lastMsg", last.getId());
        }
        else
        {
            value.put("lastSender", "");
            value.put("lastMsgBody", "");
        }
        ChatDatabase.getInstance().update("Chat", value, whereClauses, whereArgs);
    }

    // Builds a summary of chats with a non-zero badge. The group id is -1 for several chats and
    // the chat's local id for exactly one. Messages are gathered until maxCount is reached; a
    // maxCount of 0 or less is never matched, so every message is gathered. Returns null when no
    // chat or no message qualifies.
    public ContactGroup buildChatSummary(int maxCount)
    {
        ContactGroup chatGroup = null;

        chatGroup = new ContactGroup();

        int totalBadge = getTotalBadge();
        chatGroup.setCount(totalBadge);

        Cursor cursor = null;

        String whereClauses = "badge != ? AND state != ? AND profileID = ?";
        String[] whereArgs = { "0", "" + ConversationState.Deleting.ordinal(), "" };

        cursor = ChatDatabase.getInstance().query("Chat", null, whereClauses, whereArgs, null, null, "lastMsgTS DESC");

        boolean singleBadge = false;
        if (cursor != null)
        {
            MessageStore store = MessageStore.getInstance();
            ArrayList currentMessgae = new ArrayList();

            if (cursor.getCount() > 0)
            {
                chatGroup.setId(-1);

                if (cursor.getCount() == 1)
                {
                    singleBadge = true;
                }

                int currentCount = 0;
                for (int i = 0; i < cursor.getCount(); i++)
                {
                    cursor.moveToPosition(i);
                    ChatSession chat = readChat(cursor);

                    if (null != chat && chat.getState() != ConversationState.Deleting)
                    {
                        if (singleBadge)
                        {
                            chatGroup.setId(chat.getLocalId());
                        }

                        ArrayList outputMessages = store.listOthersMessages(chat.getUnreadCount(), chat.getLocalId());
                        if (null != outputMessages && outputMessages.size() > 0)
                        {
                            for (int c = 0; c < outputMessages.size(); c++)
                            {
                                currentMessgae.add(outputMessages.get(c));

                                currentCount++;

                                if (currentCount == maxCount)
                                {
                                    break;
                                }
                            }
                        }

                        if (currentCount == maxCount)
                        {
                            break;
                        }
                    }
                }

                cursor.close();

                if (null != currentMessgae && currentMessgae.size() > 0)
                {
                    chatGroup.setContacts(currentMessgae);
                }
                else
                {
                    chatGroup = null;
                }

                return chatGroup;
            }

            cursor.close();
        }

        return null;
    }

    // Only rows with an empty profileID are considered, and the first match is returned.
    public ChatRecord findRecordByChatId(String jid)
    {
        ChatRecord record = null;
        if (!TextUtils.isEmpty(jid))
        {
            Cursor cursor = ChatDatabase.getInstance().query("Chat",
                                                             null /*columns*/,
                                                             "chatID = ? AND profileID = ?",
                                                             new String[] { jid, "" },
                                                             null,
                                                             null,
                                                             null);
            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                record = readRecord(cursor);
            }

            closeCursor(cursor);
        }

        return record;
    }

    // Completes a pending transition for the chat: Leaving becomes Left and Deleting removes the
    // row with its messages. A missing row (-1) ends here.
    public synchronized void advanceState(String chatId, String profileId)
    {
        // status of chat is leaving or deleting
        int state = getStateByChatId(chatId);
        if (state == -1)
        {
            return;
        }

        ConversationState newState = toChatState(state);
        if (newState == ConversationState.Leaving)
        {
            setState(findChatId(chatId, profileId), ConversationState.Left);
        }
        else if (newState == ConversationState.Deleting)
        {
            long id = findChatId(chatId, profileId);
            deleteById(id);
        }
    }

    // Matches by chatID alone, whatever the profile, and returns the first row's _id or -1.
    public long getIdByChatId(String chatId)
    {
        long id = -1;

        if (!TextUtils.isEmpty(chatId))
        {
            String[] whereArgs = { chatId };
            Cursor cursor = null;
            String[] columns = { "_id" };

            cursor = ChatDatabase.getInstance().query("Chat", columns, "chatID =?", whereArgs, null, null, null);

            if (cursor != null && cursor.getCount() > 0)
            {
                try
                {
                    cursor.moveToFirst();
                    id = cursor.getLong(0);
                }
                catch (Exception ex)
                {
                }
            }
            else
            {
                id = -1;
            }

            closeCursor(cursor);
        }

        return id;
    }
}
