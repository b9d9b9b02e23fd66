/*
 * Tracks invitations waiting to be sent, each row holding normalized numbers and an attempt count.
 * insert starts a row at count 1. recordAttempt reads the count through getInvitationCount, then
 * either raises it by one or deletes the row once the count is above 5. getAll reads every row
 * into ArchivedChat items. getInvitationCount queries through ChatDatabase, while the writes and
 * getAll go through DatabaseManager2.
 */
package com.zalteria.sdk.android.internal.main.chat;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import com.zalteria.sdk.android.internal.innerapi.model.ArchivedChat;
import com.zalteria.sdk.android.internal.chat.ChatDatabase;
import com.zalteria.sdk.android.internal.main.DatabaseManager2;

import java.util.ArrayList;

public class PendingInvitationDao
{

    /**
     * volatile so the double-checked lock in getInstance publishes a fully constructed object.
     */
    private static volatile PendingInvitationDao instance;

    private PendingInvitationDao()
    {

    }

    public static String getCreateTableSql()
    {
        return "CREATE TABLE IF NOT EXISTS pending_invitation (_id INTEGER PRIMARY KEY AUTOINCREMENT, normalized_numbers VARCHAR);";
    }

    public static PendingInvitationDao getInstance()
    {
        if (instance == null)
        {
            synchronized (PendingInvitationDao.class)
            {
                if (instance == null)
                {
                    instance = new PendingInvitationDao();
                }
            }
        }

        return instance;
    }

    public int getInvitationCount(long id)
    {
        // -1 means no row has this id or the query returned a null cursor.
        int ret = -1;
        String selection = "_id = ?";
        String[] selectionArgs = { String.valueOf(id) };
        // Reads only the count column of the row whose _id matches.
        Cursor cursor = ChatDatabase.getInstance().query("pending_invitation",
                new String[] { "count" }, selection, selectionArgs, null, null, null);
        if (cursor != null)
        {
            if (cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                ret = cursor.getInt(0);
            }
            else
            {
                ret = -1;
            }
            cursor.close();
        }
        return ret;
    }

    /**
     * Insert ,call member function insert() to insert into database DatabaseManager2
     * 
     * @param numbers
     *            normalized numbers
     */
    public long insert(String numbers)
    {
        ContentValues values = new ContentValues();
        values.put("normalized_numbers", numbers);
        // A new invitation starts with one attempt.
        values.put("count", 1);

        return DatabaseManager2.getInstance().insert("pending_invitation", null, values);
    }

    public void recordAttempt(long id)
    {
        int count = getInvitationCount(id);
        // Counts 1 to 5 are raised to 2 to 6, and a row at 6 is deleted on the next call. A
        // missing id reads as -1, leading to an update to 0 that matches no row.
        if (count > 5)
        {
            deleteById(id);
        }
        else
        {
            ContentValues values = new ContentValues();
            values.put("count", count + 1);
            String selection = "_id = ?";
            String[] selectionArgs = { String.valueOf(id) };

            DatabaseManager2.getInstance().update("pending_invitation", values, selection,
                    selectionArgs);
        }
    }

    /**
     * delete data ,call DatabaseManager2 delete() method
     * 
     * @param id
     */
    public int deleteById(long id)
    {
        String whereClause = "_id = ?";
        String[] whereArgs = new String[] { id + "" };

        // Returns the number of rows removed.
        return DatabaseManager2.getInstance().delete("pending_invitation", whereClause, whereArgs);
    }

    /**
     * get all data, Call DatabaseManager2 query() method
     * 
     * @return all rows read before any error
     */
    public ArrayList<ArchivedChat> getAll()
    {
        ArrayList<ArchivedChat> ret = new ArrayList<ArchivedChat>();
        Cursor cursor = null;
        try
        {
            cursor = DatabaseManager2.getInstance().query("pending_invitation", null, null,
                    null, null, null, null);

            int count = cursor.getCount();
            if (count > 0)
            {
                ArchivedChat item;
                for (int i = 0; i < count; i++)
                {
                    cursor.moveToPosition(i);
                    item = new ArchivedChat();
                    item.id = cursor.getInt(0);
                    item.normalizedNumbers = cursor.getString(1);
                    // Columns are read by position: 0 _id, 1 normalized_numbers, 2 count.
                    item.attemptCount = cursor.getInt(2);
                    ret.add(item);
                }
            }
        }
        catch (SQLException e)
        {
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        // If an SQLException stopped the loop, this holds only the rows read before it.
        return ret;
    }
}
