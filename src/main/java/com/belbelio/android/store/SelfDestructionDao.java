package com.belbelio.android.store;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Stores, per message id, the time a self-destructing message was viewed. 0 is the value before
 * any view is recorded.
 */
public class SelfDestructionDao {

	public static String getCreateTableSql() {
		return "CREATE TABLE IF NOT EXISTS self_destruction_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, viewed_time INTEGER);";
	}

	/**
	 * Insert a record to self-destruction table.
	 * @param messageId The message id.
	 * @return -1 if insert fail, otherwise return the record id 
	 * */
	public long insertRecord(long messageId) {

		ContentValues contentValues = new ContentValues();
		contentValues.put("msg_id", messageId);
		contentValues.put("viewed_time", 0);

		return DatabaseManager.getInstance().insert("self_destruction_table", null, contentValues);
	}

	/**
	 * Updated the viewed time of a self-destruction message in database.
	 * @param messageId The message id.
	 * @param viewedTime The viewed time.
	 * */
	public void updateViewedTime(long messageId,long viewedTime) {
		ContentValues contentValues = new ContentValues();
		String[] whereArgs = new String[] { String.valueOf(messageId) };
		contentValues.put("viewed_time", viewedTime);
		// Writes nothing if no row has this msg_id yet. getViewedTime creates that row.
		DatabaseManager.getInstance().update("self_destruction_table", contentValues, "msg_id =?", whereArgs);
	}

	/**
	 * Get viewed time of a self-destruction message in database.
	 * If no record exists yet, a default record is inserted.
	 * @param messageId The message id.
	 * @return the viewed time, or 0 if no record was found.
	 * */
	public long getViewedTime(long messageId) {
		Cursor cur = null;
		long viewedTime = 0;
		String[] whereArgs = new String[] { String.valueOf(messageId) };
		// msg_id is not unique, so the limit of "1" reads only the first matching row.
		cur = DatabaseManager.getInstance().query("self_destruction_table", null, "msg_id =?", whereArgs, null, null, null, "1");
		if (cur != null && cur.getCount() > 0) {
			cur.moveToFirst();

			// Index 2 is viewed_time because of the column order in the create statement (_id,
			// msg_id, viewed_time). Reordering those columns breaks this read.
			viewedTime = cur.getLong(2);
		} else {
			// insert a default record
			insertRecord(messageId);
		}

		if (cur != null) {
			cur.close();
		}

		return viewedTime;
	}
}
