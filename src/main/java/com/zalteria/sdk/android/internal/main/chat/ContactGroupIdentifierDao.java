/*
 * Keeps contact_group_identifiers rows, each linking a group_id to a contact_id, an identifier_id,
 * a number, a name and a voip flag, using the same singleton-over-DatabaseManager2 pattern as the
 * group table. Writers take ChatEntry or RecordWithId values, and readers rebuild those from
 * cursor columns by fixed position, so the column order in getCreateTableSql must stay in step
 * with readIdentifier and readInnerIdentifier. applyChanges runs a batch of deletes and then
 * updates inside one transaction on the writable database. queryByGroupId returns its open cursor,
 * which the caller reads row by row with readIdentifier and then closes.
 */
package com.zalteria.sdk.android.internal.main.chat;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.zalteria.sdk.android.internal.innerapi.ChatEntry;
import com.zalteria.sdk.android.internal.main.DatabaseManager2;

import java.util.ArrayList;

public class ContactGroupIdentifierDao
{
    private static final String                     tag         = ContactGroupIdentifierDao.class.getSimpleName();

    /**
     * volatile so the double-checked lock in getInstance publishes a fully constructed object.
     */
    private static volatile ContactGroupIdentifierDao        instance;

    private ContactGroupIdentifierDao()
    {
    }

    public static String getCreateTableSql()
    {
        // Column positions used by the readers: 0 _id, 1 group_id, 2 contact_id, 3 identifier_id,
        // 4 number, 5 name, 6 is_voip_call (stored as 1 or 0).
        return "CREATE TABLE IF NOT EXISTS contact_group_identifiers (_id INTEGER PRIMARY KEY AUTOINCREMENT, group_id INTEGER, contact_id INTEGER, identifier_id INTEGER, number VARCHAR, name VARCHAR, is_voip_call INTEGER);";
    }
 
    public static ContactGroupIdentifierDao getInstance()
    {
        if (instance == null)
        {
            synchronized (ContactGroupIdentifierDao.class)
            {
                if (instance == null)
                {
                    instance = new ContactGroupIdentifierDao();
                }
            }
        }

        return instance;
    }

    /**
     * Deletes and updates records in one transaction.
     * 
     * @param deletes
     *            records to delete
     * @param updates
     *            records whose number and name are updated
     * @return affected counts
     */
    public int applyChanges(ArrayList<RecordWithId> deletes, ArrayList<RecordWithId> updates)
    {
        int ret = 0;
        // A null list is treated as empty, so the size checks and loops below need no null guards.
        if (deletes == null)
        {
            deletes = new ArrayList<RecordWithId>(0);
        }
        if (updates == null)
        {
            updates = new ArrayList<RecordWithId>(0);
        }
        // With nothing to apply, returns 0 without opening a transaction.
        if (deletes.size() == 0 && updates.size() == 0)
        {
            return ret;
        }

        SQLiteDatabase db = DatabaseManager2.getInstance().getWritableDatabase();
        // The deletes and updates commit together or not at all: endTransaction in finally rolls
        // back unless setTransactionSuccessful was reached.
        db.beginTransaction();
        try
        {
            String table = "contact_group_identifiers";
            // delete
            int i = 0;
            for (i = 0; i < deletes.size(); i++)
            {
                RecordWithId record = deletes.get(i);
                String whereClause = "_id=?";
                String[] whereArgs = { String.valueOf(record.getRecordId()) };
                // A record whose id matches no row deletes nothing and raises no error.
                db.delete(table, whereClause, whereArgs);
            }

            // update
            for (i = 0; i < updates.size(); i++)
            {
                RecordWithId record = updates.get(i);
                String whereClause = "_id=?";
                String[] whereArgs = { String.valueOf(record.getRecordId()) };

                ContentValues values = new ContentValues();
                // Only number and name are rewritten, taken from the record's title and
                // description; the group, contact, identifier and voip columns keep their stored
                // values.
                values.put("number", record.getTitle());
                values.put("name", record.getDescription());

                db.update(table, values, whereClause, whereArgs);
            }// ~for update

            db.setTransactionSuccessful();

            // Counts records submitted, not rows actually changed: 2 deletes and 3 updates give 5
            // even if some ids matched nothing.
            ret = deletes.size() + updates.size();
        }
        catch (Exception ex)
        {
            // Any exception discards the whole batch and reports 0.
            ret = 0;
        }
        finally
        {
            db.endTransaction();
        }

        return ret;
    }

    public long findId(long groupId, long identifierId, String number, boolean voip)
    {
        // -1 stands for no matching row and also for a failed query.
        long ret = -1;

        try
        {
            String where = "group_id = ? AND identifier_id = ? AND number = ? AND is_voip_call = ? ";
            // voip is bound as "1" or "0", matching how insert stores it. For example, group 3,
            // identifier 9, number "555" and voip true bind {"3", "9", "555", "1"}.
            String[] whereArgs = new String[] { groupId + "", identifierId + "", number,
                    (voip ? 1 : 0) + "" };

            Cursor cur = DatabaseManager2.getInstance().query("contact_group_identifiers", null,
                    where, whereArgs, null, null, null);
            if (cur.getCount() > 0)
            {
                cur.moveToFirst();
                // Column 0 is _id. When several rows match, the first row the cursor returns wins.
                ret = cur.getLong(0);
            }
            else
            {
                ret = -1;
            }

            cur.close();
        }
        catch (SQLException ex)
        {
        }

        return ret;
    }

    /**
     * put data into data object ContentValues Call DatabaseManager2 database object insert() method
     */
    public long insert(ChatEntry entry)
    {
        ContentValues values = new ContentValues();
        // Maps ChatEntry to columns: getId goes to group_id, getCreatedAt to contact_id,
        // getUpdatedAt to identifier_id, getTitle to number, getDescription to name, and
        // isArchived to is_voip_call as 1 or 0. readInnerIdentifier reverses the same mapping.
        values.put("group_id", entry.getId());
        values.put("contact_id", entry.getCreatedAt());
        values.put("identifier_id", entry.getUpdatedAt());
        values.put("number", entry.getTitle());
        values.put("name", entry.getDescription());
        values.put("is_voip_call", entry.isArchived() ? 1 : 0);

        return DatabaseManager2.getInstance().insert("contact_group_identifiers", null, values);
    }

    public ChatEntry readInnerIdentifier(Cursor cursor)
    {
        // Reads the row the caller has already positioned, without moving the cursor. Column 0
        // (_id) is skipped, so the returned entry carries no row id.
        long groupId = cursor.getLong(1);
        long contactId = cursor.getLong(2);
        long itenfierId = cursor.getLong(3);
        String number = cursor.getString(4);
        String name = cursor.getString(5);
        // Any stored value other than 1 reads as false.
        boolean isVoipCall = cursor.getInt(6) == 1;

        ChatEntry ret = new ChatEntry(groupId, contactId, itenfierId, number, name, isVoipCall);

        return ret;
    }

    /**
     * delete identifier row by ID Call DatabaseManager2 delete() method
     * 
     * @param id
     *            row ID
     */
    public void deleteById(long id)
    {
        String whereClause = "_id = ? ";
        String[] whereArgs = new String[] { id + "" };

        // The deleted-row count is discarded.
        DatabaseManager2.getInstance().delete("contact_group_identifiers", whereClause, whereArgs);
    }

    public Cursor queryByGroupId(long groupId)
    {
        String selection = "group_id = ?";
        String[] selectionArgs = { groupId + "" };
        // Rows come back sorted by name ascending.
        String orderBy = "name ASC";
        return DatabaseManager2.getInstance().query("contact_group_identifiers", null, selection,
                selectionArgs, null, null, orderBy);
    }

    public RecordWithId readIdentifier(Cursor cursor)
    {
        // Unlike readInnerIdentifier, this reads the row _id, as an int widened to long, and
        // passes it first to the RecordWithId constructor.
        long identifierId = cursor.getInt(0);
        long groupId = cursor.getLong(1);
        long contactId = cursor.getLong(2);
        String number = cursor.getString(4);
        String name = cursor.getString(5);
        boolean isVoipCall = cursor.getInt(6) == 1;
        long itenfierId = cursor.getLong(3);

        RecordWithId ret = new RecordWithId(identifierId, groupId, contactId, itenfierId, number,
                name, isVoipCall);
        return ret;
    }

    public int deleteAll()
    {
        // A null where clause matches every row in the table.
        String whereClause = null;
        String[] whereArgs = null;

        return DatabaseManager2.getInstance().delete("contact_group_identifiers", whereClause,
                whereArgs);
    }

    public int countByGroupId(long groupId)
    {
        // COUNT(*) yields a single row, so only column 0 of the first row is read; a group with no
        // members gives 0.
        String[] columns = { "COUNT(*)" };
        String selection = "group_id = ?";
        String[] selectionArgs = { String.valueOf(groupId) };
        int ret = 0;
        Cursor cursor = null;
        try
        {
            cursor = DatabaseManager2.getInstance().query("contact_group_identifiers", columns,
                    selection, selectionArgs, null, null, null);
            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                ret = cursor.getInt(0);
            }
        }
        catch (Exception e)
        {
            // A failure is reported as 0, the same result as an empty group.
            ret = 0;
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

    /**
     * Same effect as deleteAll, but uses the always-true where clause "1" instead of null.
     */
    public int deleteEveryRow()
    {
        // Deletes every row and returns the number removed
        String whereClause = "1";
        String[] whereArgs = null;

        return DatabaseManager2.getInstance().delete("contact_group_identifiers", whereClause,
                whereArgs);
    }

    public int deleteByGroupId(long groupId)
    {
        String whereClause = "group_id = ?";
        // Removes every identifier row of one group; the group's own row in contact_group is left
        // in place.
        String[] whereArgs = new String[] { groupId + "" };
        return DatabaseManager2.getInstance().delete("contact_group_identifiers", whereClause,
                whereArgs);
    }

    public ArrayList<RecordWithId> getAll()
    {
        String selectionClause = null;
        String[] selectionArgs = null;
        String orderByClause = null;
        String groupByClause = null;
        String columns[] = null;
        String havingClause = null;

        Cursor cursor = DatabaseManager2.getInstance().query("contact_group_identifiers", columns,
                selectionClause, selectionArgs, groupByClause, havingClause, orderByClause);
        // A null cursor and an empty table both produce a new empty list rather than null.
        if (cursor == null)
        {
            return new ArrayList<RecordWithId>(0);
        }

        int count = cursor.getCount();
        if (count == 0)
        {
            cursor.close();
            return new ArrayList<RecordWithId>(0);
        }

        ArrayList<RecordWithId> ret = new ArrayList<RecordWithId>(count);

        // A do-while fits here because count > 0 guarantees moveToFirst lands on a row; moveToNext
        // returning false ends the loop after the last row.
        cursor.moveToFirst();
        do
        {
            RecordWithId record = readIdentifier(cursor);
            ret.add(record);
        } while (cursor.moveToNext());

        cursor.close();
        return ret;
    }

}
