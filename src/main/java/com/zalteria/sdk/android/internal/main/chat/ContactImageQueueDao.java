/*
 * Keeps a queue of contact image URLs in contact_image_queue, one row per phone number, with a
 * timestamp, a type, and a current_state that defaults to 1. Each method works directly on
 * DatabaseManager2's writable SQLiteDatabase. insert replaces any row with the same phone number,
 * and updateState moves a row to a new state. getQueuedByType returns only rows in state 3 of the
 * given type, so a row shows up there only after its state is set to 3. Calls with an empty phone
 * number, or an empty URL on insert, return early without touching the table.
 */
package com.zalteria.sdk.android.internal.main.chat;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zalteria.sdk.android.internal.main.DatabaseManager2;

import java.util.ArrayList;

/**
 * Table access for the contact image queue.
 * 
 */
public class ContactImageQueueDao
{
    private static ContactImageQueueDao instance;

    private ContactImageQueueDao()
    {
    }

    public static ContactImageQueueDao getInstance()
    {
        // The instance is created on the first call, with no locking.
        if (instance == null)
        {
            instance = new ContactImageQueueDao();
        }
        return instance;
    }

    public String getCreateTableSql()
    {
        // phone_number alone is the primary key, so type does not make a row unique: inserting the
        // same number with another type replaces the earlier row.
        return "CREATE TABLE IF NOT EXISTS contact_image_queue (phone_number VARCHAR PRIMARY KEY, image_url VARCHAR,timestamp INTEGER,type INTEGER,current_state INTEGER DEFAULT 1);";
    }

    public int deleteByPhoneAndType(String phone, int type)
    {
        if (TextUtils.isEmpty(phone))
        {
            // -1 tells an empty phone apart from a delete that matched 0 rows.
            return -1;
        }

        return DatabaseManager2
                .getInstance()
                .getWritableDatabase()
                .delete("contact_image_queue", "phone_number = ? AND type = ?",
                        new String[] { phone, String.valueOf(type) });
    }

    public long insert(String phoneNumber, String imageUrl, long timeStamp, int type, int state)
    {
        // Returns -1, the same value a failed insertWithOnConflict returns.
        if (TextUtils.isEmpty(phoneNumber) || TextUtils.isEmpty(imageUrl))
        {
            return -1;
        }

        ContentValues values = new ContentValues();
        values.put("phone_number", phoneNumber);
        values.put("image_url", imageUrl);
        values.put("timestamp", timeStamp);
        values.put("type", type);
        values.put("current_state", state);
        // CONFLICT_REPLACE removes the existing row for this phone number before inserting, so
        // re-queuing a number overwrites its URL, timestamp, type and state.
        return DatabaseManager2.getInstance().getWritableDatabase()
                .insertWithOnConflict("contact_image_queue", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public ArrayList<ImageQueueItem> getQueuedByType(int type)
    {
        Cursor cursor = null;
        try
        {
            // Reads only rows whose current_state is 3 and whose type matches, and selects just
            // the three columns the item holds, at indexes 0, 1 and 2.
            cursor = DatabaseManager2
                    .getInstance()
                    .getWritableDatabase()
                    .query("contact_image_queue",
                            new String[] { "phone_number", "image_url", "timestamp" },
                            "current_state = ? AND type = ?",
                            new String[] { String.valueOf(3), String.valueOf(type) }, null, null,
                            null);

            if (cursor == null)
            {
                // Returns null rather than an empty list, here and when no rows match, so callers
                // must check for null.
                return null;
            }

            if (cursor.getCount() <= 0)
            {
                return null;
            }

            ArrayList<ImageQueueItem> ret = new ArrayList<ImageQueueItem>();
            ImageQueueItem item;
            // A fresh cursor starts before the first row, so moveToNext alone visits every row.
            while (cursor.moveToNext())
            {
                item = new ImageQueueItem();
                item.phoneNumber = cursor.getString(0);
                item.imageUrl = cursor.getString(1);
                item.timestamp = cursor.getLong(2);
                ret.add(item);
            }

            cursor.close();
            return ret;
        }
        finally
        {
            // Also closes the cursor on the early null returns and when an exception is thrown.
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    public void updateState(String phoneNumber, int type, int state)
    {
        if (TextUtils.isEmpty(phoneNumber))
        {
            return;
        }

        ContentValues values = new ContentValues();
        values.put("current_state", state);
        // The changed-row count is discarded, so a number with no row is a silent no-op.
        DatabaseManager2
                .getInstance()
                .getWritableDatabase()
                .update("contact_image_queue", values, "phone_number = ? AND type = ?",
                        new String[] { phoneNumber, String.valueOf(type) });
    }

    public int deleteAll()
    {
        // A null where clause removes every queued row.
        return DatabaseManager2.getInstance().getWritableDatabase()
                .delete("contact_image_queue", null, null);
    }

    /**
     * Holds one row as read by getQueuedByType.
     */
    public class ImageQueueItem
    {
        public String phoneNumber;
        public String imageUrl;
        public long timestamp;
    }
}
