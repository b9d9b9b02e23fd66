/*
 * Stores call history in a call_logs table and records each saved call in call_sub_logs through
 * CallSubLogTable. A call is folded into the newest row when it repeats that row's direction,
 * number type, address and profile. saveCallLog drives this inside a transaction: it reads the
 * newest row, then either updates that row's repeat count, timestamp and unseen-missed counter or
 * inserts a new row, and finally adds a sub-log keyed by the resulting row id. Reads go through
 * readCallLog, which maps columns by position, so the table layout, the static upgrade steps and
 * insertCallLog must stay aligned. Unseen missed calls are counted per row, and the remaining
 * methods sum, list or clear those counters.
 */
package com.zalteria.sdk.android.internal.main.chat;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.zalteria.sdk.android.CallLogEntry;
import com.zalteria.sdk.android.ZKTelephony;
import com.zalteria.sdk.android.internal.main.CallLogManager;
import com.zalteria.sdk.android.internal.main.DatabaseManager2;

import java.util.ArrayList;

public class CallLogTable {
	private static final String TAG = CallLogTable.class.getSimpleName();

	private static volatile CallLogTable instance = null;

	private CallLogTable() {
	}

	/**
	 * This column order fixes the cursor indexes that readCallLog uses: _id is 0,
	 * num_unseen_missed_call is 13 and profile_id is 14.
	 */
	public static final String createTableSql() {
				
		 return "CREATE TABLE IF NOT EXISTS call_logs( " +
				 "_id INTEGER PRIMARY KEY AUTOINCREMENT, " + 
				 "contact_id INTEGER, " + 
				 "identifier_id INTEGER, " + 
				 "type INTEGER, " + 
				 "is_conference INTEGER, " +
				 "destination_type INTEGER, " +
				 "display_name VCHAR, " +
				 "value VCHAR, " + 
				 "normalized_value VCHAR, " +
				 "timestamp INTEGER, " +
				 "last_duration INTEGER, " + 
				 "num_of_sub_call INTEGER, "+
				 "last_sub_log INTEGER, " +
				 "num_unseen_missed_call INTEGER, " +
				 "profile_id INTEGER)";
	}
	
	/**
	 * callLogId is the row _id, which entries carry in rowId.
	 */
	private void updateSubCallSummary(int numOfCalls, long callLogId, long lastTimestamp, int numUnSeenCalls) {
		// timestamp is overwritten with the newest call time, which moves the folded row to the
		// top of the timestamp DESC queries.
		String whereClause = "_id =?";
		String[] whereArgs = { String.valueOf(callLogId)};
		ContentValues values = new ContentValues();
		values.put("num_of_sub_call", numOfCalls);
		values.put("timestamp", lastTimestamp);
		values.put("num_unseen_missed_call", numUnSeenCalls);
		DatabaseManager2.getInstance().update("call_logs", values, whereClause, whereArgs);
		return;
	}
	
	/**
	 * Upgrade step on the caller's database; on a table that already has the column, the
	 * SQLiteException is swallowed, so repeating the step leaves the table unchanged.
	 */
	public static void addUnseenMissedCallColumn(SQLiteDatabase db) {
		try {
			String sql = "ALTER TABLE call_logs ADD num_unseen_missed_call INTEGER";
			db.execSQL(sql);
		} catch (SQLiteException e) {
			// schema change probably already
		}
	}

	/**
	 * Column mapping is the inverse of readCallLog. Keep both methods in step.
	 */
	private long insertCallLog(CallLogEntry entry, boolean isRead) {
		long result = -1;
		if (entry != null) {
			ContentValues values = new ContentValues();

			values.put("contact_id", entry.getContactId());
			values.put("identifier_id", entry.getIdentifierId());
			values.put("type", entry.getDirection().getCode());
			values.put("is_conference", entry.isConference());
			
			values.put("destination_type", entry.getNumberType().getCode());
			values.put("display_name", entry.getName());
			values.put("value", entry.getNumber());
			values.put("normalized_value", entry.getAddress());
			values.put("timestamp", entry.getCallTime());
			values.put("last_duration", entry.getCallDuration());
			values.put("num_of_sub_call", entry.getRepeatCount());
			values.put("last_sub_log", entry.getLastSubLog());
			// A new row starts with one unseen missed call only for an unread missed call; read
			// calls and all other directions start at 0.
			values.put("num_unseen_missed_call", isRead? 0 : entry.getDirection() == CallLogEntry.CallDirection.MISSED ? 1 : 0);
			values.put("profile_id", entry.getProfileId());

			try {
				result = DatabaseManager2.getInstance().insert("call_logs", null, values);
			} catch (Exception e) {
			}
		}
		return result;
	}

	public static CallLogTable getInstance() {
		if (instance == null) {
			synchronized (CallLogTable.class) {
				if (instance == null) {
					instance = new CallLogTable();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Like addUnseenMissedCallColumn, a duplicate-column error is ignored, so running this again
	 * leaves the table unchanged.
	 */
	public  static void addProfileIdColumn(SQLiteDatabase db)
	{
		try {
			String sql = "ALTER TABLE call_logs ADD profile_id INTEGER";
			db.execSQL(sql);
		} catch (SQLiteException e) {
			// schema change probably already
		}
	}

	/**
	 * Picks the row with the highest _id, which is the most recently inserted row rather than the
	 * one with the latest timestamp; returns null for an empty table or a null cursor.
	 */
	private CallLogEntry queryLastCallLog() {
		Cursor cursor = DatabaseManager2.getInstance().query("call_logs", null, null, null, null, null, "_id DESC", "1");
		if (cursor == null) {
			return null;
		}

		CallLogEntry entry = null;
		int count = cursor.getCount();
		if (count > 0) {
			cursor.moveToFirst();
			entry = CallLogManager.getInstance().readCallLog(cursor);
		}
		cursor.close();
		return entry;
	}

	public long saveCallLog(CallLogEntry entry, boolean isRead) {
		long result = -1;
		SQLiteDatabase db = DatabaseManager2.getInstance().getWritableDatabase();
		// The transaction is marked successful only when a row id was obtained; in every other
		// case endTransaction rolls it back.
		db.beginTransaction();
		// call insert / update
		try {
			CallLogEntry lastEntry = queryLastCallLog();
			// A call is folded into the most recent row when direction, number type, address
			// (ignoring case) and a positive, equal profile id all match.
			if (lastEntry != null && (lastEntry.getDirection().equals(entry.getDirection())) && 
					   lastEntry.getNumberType().equals(entry.getNumberType()) && 
					   (lastEntry.getAddress().equalsIgnoreCase(entry.getAddress())) && 
			      		lastEntry.getProfileId() > 0 && entry.getProfileId() == lastEntry.getProfileId()) {
				// Example: the last row is a missed call to ABC with profile 5, repeat count 2 and
				// 1 unseen; a new unread missed call to abc with profile 5 gives count 3 and
				// unseen 2, and the row's timestamp becomes the new call time. If isRead is true,
				// unseen is written as 0 instead.
				int callCount = lastEntry.getRepeatCount();
				callCount += 1;
				
				int unseenCalls = lastEntry.getUnseenMissedCount();
				 
				if (CallLogEntry.CallDirection.MISSED == entry.getDirection() && !isRead) {
					unseenCalls++;
				}
				
				updateSubCallSummary(callCount, lastEntry.getRowId(), entry.getCallTime(), isRead ? 0 : unseenCalls);
				// The last entry's rowId is its row _id, read back from column 0.
				result = lastEntry.getRowId();
				
				
			} else {
				result = insertCallLog(entry,isRead);
				
			}
			// insert sub call log
			if (result >= 0) {
				(new CallSubLogTable()).insertSubLog(result, entry.getNumber(), entry.getCallTime(), entry.getCallDuration());
				db.setTransactionSuccessful();
			}
			
		} catch (Exception ex) {
			// Any exception in the fold or insert path returns -1 and leaves the transaction
			// unmarked, so it is rolled back.
			result = -1;

		} finally {
			db.endTransaction();
		}
		
		return result;
	}

	public Cursor queryCallLogs(int numberOfResults) {
		
		// A negative count means no LIMIT; otherwise the count becomes the LIMIT string, so 20
		// returns the 20 newest rows by timestamp and 0 returns none. The caller must close the
		// returned cursor.
		if (numberOfResults < 0)
			return DatabaseManager2.getInstance().query("call_logs", null, null, null, null, null, "timestamp DESC");
		else
			return DatabaseManager2.getInstance().query("call_logs", null, null, null, null, null, "timestamp DESC", "" + numberOfResults);
	}

	/**
	 * Reads by position. This assumes the full-table column order of createTableSql, and the two
	 * upgrade steps append columns in that same order. Column 12 is not read, and lastSubLog is always
	 * 0.
	 */
	public CallLogEntry readCallLog(Cursor cursor) {

		CallLogEntry entry = new CallLogEntry();

		long rowId = cursor.getLong(0);
		long contactId = cursor.getLong(1);
		long identifierId = cursor.getLong(2);
		int direction = cursor.getInt(3);
		// insertCallLog stores the flag as 0 or 1, and any nonzero value here reads as true.
		boolean isConference = cursor.getInt(4) == 0 ? false : true;
		int numberType = cursor.getInt(5);
		String name = cursor.getString(6);
		String number = cursor.getString(7);
		String address = cursor.getString(8);
		long callTime = cursor.getLong(9);
		int callDuration = cursor.getInt(10);
		int repeatCount = cursor.getInt(11);
		int unseenMissedCount = cursor.getInt(13);
		long profileId = cursor.getLong(14);
		int lastSubLog = 0;

		entry.setRowId(rowId);
		entry.setContactId(contactId);
		entry.setIdentifierId(identifierId);
		// fromCode reverses the getCode values that insertCallLog stores for direction and number
		// type.
		entry.setDirection(CallLogEntry.CallDirection.fromCode(direction));
		entry.setConference(isConference);
		entry.setNumberType(ZKTelephony.NumberType.fromCode(numberType));
		entry.setName(name);
		entry.setNumber(number);
		entry.setAddress(address);
		entry.setCallTime(callTime);
		entry.setCallDuration(callDuration);
		entry.setRepeatCount(repeatCount);
		entry.setLastSubLog(lastSubLog);
		entry.setUnseenMissedCount(unseenMissedCount);
		entry.setProfileId(profileId);
		
		return entry;
	}

	

	public void markMissedCallsSeen(long callLogId) {
		ContentValues values = new ContentValues();
		values.put("num_unseen_missed_call", 0);
		
		// Any negative id, not only -1, selects the table-wide update.
		if(callLogId < 0) {
			// mark all calls as seen
			DatabaseManager2.getInstance().update("call_logs", values, null, null);
		}
		else {
			String whereClause = ("_id =?");
			String[] whereArgs = { String.valueOf(callLogId) };
			DatabaseManager2.getInstance().update("call_logs", values, whereClause, whereArgs);
		}

		return;
	}

	/**
	 * Sub-logs are removed first, keyed by the call log row id that the entry carries in rowId.
	 */
	public void deleteCallLog(CallLogEntry entry) {
		String whereClause = "_id =?";
		String[] whereArgs = { String.valueOf(entry.getRowId()) };
	
		(new CallSubLogTable()).deleteSubLogs(entry.getRowId());
		DatabaseManager2.getInstance().delete("call_logs", whereClause, whereArgs);
		
	}

	public int getUnseenMissedCount() {
		int count = 0;
		// SUM adds the per-row counters, so a folded row holding 3 unseen missed calls contributes
		// 3; count stays 0 when the cursor is null or has no row.
		Cursor cursor = DatabaseManager2.getInstance().query("call_logs", new String[] { "SUM( num_unseen_missed_call )" }, null,
				null, null, null, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					count = cursor.getInt(0);
				}
			}
			cursor.close();
		}
		return count;
	}

	public ArrayList<CallLogEntry> getUnseenMissedCalls() {
		// Selects rows with at least one unseen missed call, newest first; the result is an empty
		// list, never null, when the cursor is null or has no rows.
		Cursor cursor = DatabaseManager2.getInstance().query("call_logs", null, "num_unseen_missed_call > 0", null, null, null, "timestamp DESC");

		if (cursor == null) {
			return new ArrayList<CallLogEntry>(0);
		}

		ArrayList<CallLogEntry> arrayList = null;
		int count = cursor.getCount();
		if (count > 0) {
			cursor.moveToFirst();
			arrayList = new ArrayList<CallLogEntry>(count);
			CallLogEntry entry = null;
			// Each row goes through this class's positional readCallLog, which needs every column;
			// passing null as the column list selects them all.
			for (int i = 0; i < count; ++i) {
				cursor.moveToPosition(i);
				entry = readCallLog(cursor);
				if (entry != null) {
					arrayList.add(entry);
				}
			}
		}
		else {
			arrayList = new ArrayList<CallLogEntry>(0);
		}
		cursor.close();
		return arrayList;
	}

	public int deleteAllCallLogs() {
		// Deletes only call_logs rows and returns how many were removed.
		return DatabaseManager2.getInstance().delete("call_logs", null, null);
		
	}
}
