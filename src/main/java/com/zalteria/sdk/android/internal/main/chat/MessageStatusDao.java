/*
 * Records delivery states of chat messages in the message_status table held by ChatDatabase, with
 * one row per message id, sender and state, and the time the state was set kept as text. insert
 * calls exists first, so the same msgID, sender and state are not stored twice; a duplicate
 * returns -1 instead. updateState rewrites the state and timestamp of every row for a message id.
 * Reads go through readStatus, which turns a row into a StoredChatMessage, converting the state
 * code with MessageStore and prefixing the sender number with "+".
 */
package com.zalteria.sdk.android.internal.main.chat;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.zalteria.sdk.android.ChatMessage;
import com.zalteria.sdk.android.Participant;
import com.zalteria.sdk.android.calllog.StoredChatMessage;
import com.zalteria.sdk.android.internal.chat.ChatDatabase;

import java.util.ArrayList;

public class MessageStatusDao
{
    private static final String   tag      = "[SDK_IM] -" + MessageStatusDao.class.getSimpleName();

    /**
     * The instance is created on the first call, with no locking.
     */
    private static MessageStatusDao instance;

    private MessageStatusDao()
    {
    }

    public static MessageStatusDao getInstance()
    {
        if (instance == null)
        {
            instance = new MessageStatusDao();
        }
        return instance;
    }

    private boolean exists(String msgId, String sender, int state)
    {
        // All three values must match, so the same msgID with a different sender or state counts
        // as absent.
        String[] selectionArgs = { msgId, sender, String.valueOf(state) };
        String selection = "msgID = ? AND sender = ? AND state = ?";
        Cursor cursor = ChatDatabase.getInstance().query("message_status", null, selection,
                selectionArgs, null, null, null);
        // A null cursor is treated as no match.
        boolean ret = (cursor != null) ? (cursor.getCount() > 0) : false;
        if (cursor != null)
        {
            cursor.close();
        }
        return ret;
    }

    public static String getCreateTableSql()
    {
        // Column positions used by readStatus: 0 _id, 1 msgID, 2 archiveID, 3 sender, 4 state, 5
        // stateTS.
        return "CREATE TABLE IF NOT EXISTS message_status( _id INTEGER PRIMARY KEY AUTOINCREMENT, msgID VARCHAR, archiveID VARCHAR, sender VARCHAR, state INTEGER, stateTS VARCHAR )";
    }

    
    public int updateState(String msgId, int state)
    {
        String[] selectionArgs = { msgId };
        // Matches every row for this message regardless of sender, so every sender's status row
        // takes the same state.
        String selection = "msgID = ?";
        ContentValues values = new ContentValues();
        values.put("msgID", msgId);
        values.put("state", state);
        // Stores milliseconds as decimal text, which readStatus parses back with Long.parseLong.
        values.put("stateTS", System.currentTimeMillis() + "");
        return ChatDatabase.getInstance().update("message_status", values, selection, selectionArgs);
    }

    /**
     * Insert record
     * 
     * @return inserted ID, return -1 if failure
     */
    public long insert(String msgId, String archiveId, String sender, int state, String stateTS)
    {
        // check existance
        if (exists(msgId, sender, state))
        {
            // -1 here means this status was already recorded.
            return -1;
        }
        
        ContentValues values = new ContentValues();
        values.put("msgID", msgId);
        values.put("archiveID", archiveId);
        values.put("sender", sender);
        values.put("state", state);
        values.put("stateTS", stateTS);

        return ChatDatabase.getInstance().insert("message_status", null, values);
    }

    /**
     * read status data from cursor
     * 
     * @param cursor
     */
    public StoredChatMessage readStatus(Cursor cursor)
    {
        StoredChatMessage ret = null;
        // A null cursor yields null. Otherwise the caller must have already positioned the cursor
        // on a row.
        if (cursor != null)
        {
            ret = new StoredChatMessage();
            ret.setArchiveId(cursor.getString(2));
            ret.setId(cursor.getLong(0));
            ret.setMessageId(cursor.getString(1));
            ret.setState(MessageStore.toMessageState(cursor.getInt(4)));
            // stateTS must be numeric text or Long.parseLong throws NumberFormatException.
            // updateState writes it that way; insert stores whatever the caller passes.
            ret.setTimestamp(Long.parseLong(cursor.getString(5)));
            String peerNumber = cursor.getString(3);
            if (!TextUtils.isEmpty(peerNumber))
            {
                // The stored number has no leading plus, so "123" becomes the peer "+123".
                ret.setSender(MessageStore.createPeer("+" + peerNumber));
            }
            else
            {
                // The cast picks the Participant overload of setSender for the null value.
                ret.setSender((Participant) null);
            }

        }

        return ret;
    }

    public ArrayList<ChatMessage> getStatusesByMsgId(String msgId)
    {
        String[] selectionArgs = { msgId };
        String selection = "msgID =?";
        ArrayList<ChatMessage> ret = new ArrayList<ChatMessage>();
        Cursor cursor = ChatDatabase.getInstance().query("message_status", null, selection,
                selectionArgs, null, null, null);
        if (cursor != null)
        {
            int count = cursor.getCount();
            // Visits positions 0 to count - 1; readStatus never returns null here because the
            // cursor is non-null.
            for (int i = 0; i < count; i++)
            {
                cursor.moveToPosition(i);
                StoredChatMessage status = readStatus(cursor);
                if (status != null)
                {
                    ret.add(status);
                }
            }
            cursor.close();
        }
        return ret;
    }

    /**
     * 
     * @param msgId
     * @return affect counts
     */
    public int deleteByMsgId(String msgId)
    {
        String[] selectionArgs = { msgId };
        String selection = "msgID =?";

        return ChatDatabase.getInstance().delete("message_status", selection, selectionArgs);
    }

    /**
     * 
     * @param msgId
     * @param state
     * @return number of matching rows
     */
    public int countByMsgIdAndState(String msgId, int state)
    {
        String[] selectionArgs = { msgId, String.valueOf(state) };
        String selection = "msgID =? AND state = ?";
        int ret = 0;
        Cursor cursor = ChatDatabase.getInstance().query("message_status", null, selection,
                selectionArgs, null, null, null);
        if (cursor != null)
        {
            // Counts matching rows by the cursor's size rather than with COUNT(*).
            ret = cursor.getCount();
            cursor.close();
        }
        return ret;
    }

    /**
     * 
     * @return affect counts
     */
    public int deleteAll()
    {
        // The where clause "1" is true for every row, so the whole table is cleared.
        String selection = "1";
        return ChatDatabase.getInstance().delete("message_status", selection, (String[]) null);
    }
}
