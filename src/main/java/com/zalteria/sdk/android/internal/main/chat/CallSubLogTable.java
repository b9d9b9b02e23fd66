/*
 * Keeps one call_sub_logs row per saved call, linked to its call_logs row by call_log_id.
 * CallLogTable creates instances on demand, to insert a sub-log when a call is saved and to delete
 * the sub-logs along with their call log. querySubLogs reads rows back as TransferStats objects
 * built by readSubLog.
 */
package com.zalteria.sdk.android.internal.main.chat;

import android.content.ContentValues;
import android.database.Cursor;

import com.zalteria.sdk.android.TransferStats;
import com.zalteria.sdk.android.internal.main.DatabaseManager2;

import java.util.ArrayList;

public class CallSubLogTable {
	
	/**
	 * readSubLog's positional reads depend on this column order: _id, call_log_id, phone_number,
	 * duration, timestamp.
	 */
	public static final String createTableSql() {
		
	    return "CREATE TABLE IF NOT EXISTS call_sub_logs( " +
	    		"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
	    		"call_log_id INTEGER, " +
	    		"phone_number VARCHAR, " + 
	    		"duration INTEGER, " +
	    		"timestamp INTEGER )";
	}
	
	/**
	 * Returns the new row id, or -1 when the insert fails; exceptions are swallowed, so callers
	 * see only -1.
	 */
	public long insertSubLog(long callLogId, String  phoneNumber, long timestamp, int duration) {
		
		long result= -1;
		
		ContentValues values = new ContentValues();
		values.put("call_log_id", callLogId);
		values.put("phone_number", phoneNumber);
		values.put("timestamp", timestamp);
		values.put("duration", duration);
		
		try {

			
			result = DatabaseManager2.getInstance().insert("call_sub_logs", null, values);

		} catch (Exception e) {
			
		}

		return result;
	}
	
	/**
	 * Reads by position into the TransferStats setters: _id goes to size, call_log_id to offset,
	 * phone_number to name, duration to count and timestamp to timestamp.
	 */
	public TransferStats readSubLog(Cursor cursor)
	{
		TransferStats stats = new TransferStats();
		
		stats.setSize(cursor.getLong(0));
		stats.setOffset(cursor.getLong(1));
		stats.setName(cursor.getString(2));
		stats.setCount(cursor.getInt(3));
		stats.setTimestamp(cursor.getLong(4));
		
		return stats;
	}
	
	public void deleteSubLogs(long callLogId)
	{
		String whereClause = "call_log_id =?";
		String[] whereArgs = { String.valueOf(callLogId) };	   	
		
		DatabaseManager2.getInstance().delete("call_sub_logs", whereClause, whereArgs);
		
		return;
	}
	
	public int deleteAllSubLogs()
	{
		
		return DatabaseManager2.getInstance().delete("call_sub_logs", null, null);
	}
	
	/**
	 * Matches sub-logs whose timestamp equals the argument exactly, so 1000 matches only rows
	 * stored with 1000; a null cursor yields an empty list.
	 */
	public ArrayList<TransferStats> querySubLogs(long timestamp)
	{
		ArrayList<TransferStats> subCallList = new ArrayList<TransferStats>();
		String whereClause = "timestamp =?";
		String[] whereArgs = { String.valueOf(timestamp) };	      

		String defaultSortOrder = "timestamp DESC";
		
		// A null column list selects all columns, which readSubLog's positional reads need.
		Cursor cursor = DatabaseManager2.getInstance().query("call_sub_logs", null, whereClause, whereArgs, null, null, defaultSortOrder);

		if(cursor == null) {
			
			return subCallList;
		}
		

		int count = cursor.getCount();
		for (int i =0; i < count; ++i) {
			
			cursor.moveToPosition(i);
			
			subCallList.add(readSubLog(cursor));
		
		}
		cursor.close();
		 
		return subCallList;
			
	}
}
