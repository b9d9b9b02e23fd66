/*
 * Stores named contact groups in the contact_group table through a lazily created singleton that
 * sends every insert, update, delete and query to DatabaseManager2. Groups are keyed by the
 * autoincrement _id. The read methods map each row's first two columns (_id, group_name) into
 * ChatRecord objects. findGroupsByContactId finds groups by joining
 * contact_group_identifiers.group_id to contact_group._id, so it only sees groups that have
 * identifier rows written by ContactGroupIdentifierDao. When a read throws SQLException, the
 * method returns whatever it had collected, which may be an empty list.
 */
package com.zalteria.sdk.android.internal.main.chat;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import com.zalteria.sdk.android.internal.innerapi.ChatRecord;
import com.zalteria.sdk.android.internal.main.DatabaseManager2;

import java.util.ArrayList;

public class ContactGroupDao
{

    /**
     * volatile so the double-checked lock in getInstance publishes a fully constructed object to
     * other threads.
     */
    private static volatile ContactGroupDao instance;

    private ContactGroupDao()
    {

    }

    public static String getCreateTableSql()
    {
        // The readers depend on this column order: _id is read from index 0 and group_name from
        // index 1.
        return "CREATE TABLE IF NOT EXISTS contact_group (_id INTEGER PRIMARY KEY AUTOINCREMENT, group_name VARCHAR);";
    }

    public static ContactGroupDao getInstance()
    {
        // The outer check skips the lock once the instance exists. The inner check stops two
        // threads that both saw null from each building an instance.
        if (instance == null)
        {
            synchronized (ContactGroupDao.class)
            {
                if (instance == null)
                {
                    instance = new ContactGroupDao();
                }
            }
        }

        return instance;
    }

    /**
     * delete group by ID Call DatabaseManager2 delete() method
     * 
     * @param id
     *            group ID
     * @return affect counts
     */
    public int deleteById(long id)
    {
        String whereClause = "_id = ?";
        // The id is bound as its decimal text, e.g. 42 becomes "42".
        String[] whereArgs = new String[] { id + "" };

        return DatabaseManager2.getInstance().delete("contact_group", whereClause, whereArgs);
    }

    public int updateGroupName(long id, String name)
    {
        ContentValues values = new ContentValues();
        values.put("group_name", name);
        String whereClause = "_id =? ";
        String[] whereArgs = new String[] { String.valueOf(id) };

        // Returns the number of rows changed, which is 0 when no group has this id.
        return DatabaseManager2.getInstance().update("contact_group", values, whereClause,
                whereArgs);
    }

    /**
     * put data into ContentValues object
     * 
     * @param contactGroupName
     * @return row ID of the new group
     */
    public long insertGroup(String contactGroupName)
    {
        ContentValues values = new ContentValues();
        values.put("group_name", contactGroupName);

        return DatabaseManager2.getInstance().insert("contact_group", null, values);
    }

    public ArrayList<ChatRecord> findGroupsByContactId(int contactId)
    {
        ArrayList<ChatRecord> ret = new ArrayList<ChatRecord>();

        // The join keeps only groups holding at least one identifier row for this contact.
        // DISTINCT collapses a group that holds several identifiers of the same contact into one
        // row. cgt.* keeps contact_group's column order, so indexes 0 and 1 still mean _id and
        // group_name. The int is concatenated directly, e.g. 7 gives "where cg.contact_id = 7".
        String sql = "SELECT dISTINCT cgt.* from contact_group_identifiers cg join contact_group cgt on cg.group_id = cgt._id where cg.contact_id = "
                + contactId;
        Cursor cursor = null;
        try
        {
            cursor = DatabaseManager2.getInstance().rawQuery(sql, null);
            int count = cursor.getCount();
            if (count > 0)
            {
                for (int i = 0; i < count; i++)
                {
                    // Walks rows by index from 0 to count - 1.
                    cursor.moveToPosition(i);
                    ChatRecord group = new ChatRecord();
                    group.setId(cursor.getInt(0));
                    group.setName(cursor.getString(1));
                    ret.add(group);
                }
            }

        }
        catch (SQLException e)
        {
        }
        finally
        {
            // Closing in finally releases the cursor whether the loop finished or an exception
            // stopped it.
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return ret;
    }

    /**
     * get all groups , Call DatabaseManager2 query() method
     */
    public ArrayList<ChatRecord> getAllGroups()
    {
        ArrayList<ChatRecord> ret = new ArrayList<ChatRecord>();
        Cursor cursor = null;
        try
        {
            // All-null arguments select every column of every row, with no ORDER BY.
            cursor = DatabaseManager2.getInstance().query("contact_group", null, null, null,
                    null, null, null);
            int count = cursor.getCount();
            ChatRecord group;
            if (count > 0)
            {
                for (int i = 0; i < count; i++)
                {
                    cursor.moveToPosition(i);
                    group = new ChatRecord();
                    group.setId(cursor.getInt(0));
                    group.setName(cursor.getString(1));
                    ret.add(group);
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

        return ret;
    }
}
