/*
 * Keeps a local table of contact-id and phone-number pairs copied from the device address book,
 * behind a lazily created singleton. insertContacts writes a whole ContactLoader list in one
 * transaction, getContactPhoneNumbers reads every row back grouped by contact id, and the delete
 * methods remove rows for one contact or for the whole table. Every method except deleteAll works
 * on DatabaseManager2's writable database; deleteAll works on whichever database the caller
 * passes.
 */
package com.zalteria.sdk.android.internal.main.chat;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.zalteria.sdk.android.internal.main.DatabaseManager2;
import com.zalteria.sdk.android.internal.main.data.source.model.TimedText;
import com.zalteria.sdk.android.internal.main.contacts.ContactLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class AddressBookTable {
	private static final String TAG = AddressBookTable.class.getSimpleName();
	/**
	 * Projection for getContactPhoneNumbers; these names must match the columns created in
	 * createTableSql.
	 */
	private static final String[] columns = { "contact_id","phonenumber"};
	
	private AddressBookTable() {
	}

	/**
	 * Double-checked locking in getInstance relies on this field being volatile, so threads that
	 * skip the synchronized block still see a fully constructed instance.
	 */
	private static volatile AddressBookTable instance = null;

	
	/**
	 * The table has no key or unique constraint, so inserting the same pair twice stores two rows;
	 * IF NOT EXISTS lets this statement run on every open.
	 */
	public static final String createTableSql() {
		return "CREATE TABLE IF NOT EXISTS addressbook_contacts (" +
		"contact_id INTEGER," +
		"phonenumber VARCHAR);";
	}

	public static AddressBookTable getInstance() {
		if (instance == null) {
			synchronized (AddressBookTable.class) {
				if (instance == null) {
					instance = new AddressBookTable();
				}
			}
		}
		return instance;
	}
	 

	/**
	 * Returns the number of rows removed, which is every number stored for that contact, or 0 if
	 * there were none.
	 */
	public int deleteByContactId(long contactId) {
		String selection = "contact_id=?";
		String[] selectionArgs = { String.valueOf(contactId) };
		SQLiteDatabase database = DatabaseManager2.getInstance().getWritableDatabase();
		return database.delete("addressbook_contacts", selection, selectionArgs);
	}

	public int deleteAll(SQLiteDatabase db) {
		return db.delete("addressbook_contacts", null, null);
	}

	public long insertContacts(ArrayList<ContactLoader.Contact> list) {
		
		long count = 0;
		
		// A null or empty list returns 0 without opening the database.
		if (list != null && list.size() > 0) {
			SQLiteDatabase db = DatabaseManager2.getInstance().getWritableDatabase();

		
			db.beginTransaction();
			try {
				
				for (ContactLoader.Contact contact : list) {
					ContentValues values = new ContentValues();
					long contact_id = contact.contactId;
					String phonenumber = contact.phoneNumber;
					
					values.put("contact_id", contact_id);
					values.put("phonenumber", phonenumber);
					
					long result = db.insert("addressbook_contacts", null, values);
					// insert reports a failed row by returning -1 rather than throwing, so the
					// count includes only rows that were written.
					if(result != -1) {
						count++;
					}
				}
				db.setTransactionSuccessful();
				
			} catch (Exception ex) {
				// An exception leaves the transaction unmarked, so endTransaction rolls back every
				// row, and the count is reset to 0 to match.
				count = 0;
				
			}finally {
				db.endTransaction();
				
			}
		}
		return count;
	}
	
	
	public HashMap<Long,ArrayList<TimedText>> getContactPhoneNumbers() {

		HashMap<Long,ArrayList<TimedText>> contacts = new HashMap<Long,ArrayList<TimedText>> ();
		Cursor cursor = null;
		

		try {
			SQLiteDatabase db = DatabaseManager2.getInstance().getWritableDatabase();
			// A failed query is swallowed and leaves cursor null, which yields an empty map.
			cursor = db.query("addressbook_contacts", columns, null, null, null, null, null);
		} catch (SQLException e) {

		}

		if (cursor != null && cursor.moveToFirst()) {
			
			while (!cursor.isAfterLast()) {
				long contact_id = cursor.getLong(cursor.getColumnIndex("contact_id"));
				String inputString = cursor.getString(cursor.getColumnIndex("phonenumber"));
				// Rows are grouped by contact id: rows (7, 111), (7, 222), (9, 333) give 7 mapped
				// to two TimedText entries and 9 mapped to one, each entry holding the contact id
				// and the number.
				ArrayList<TimedText> array = contacts.get(contact_id);
				if (array == null) {
					array = new ArrayList<TimedText>();
				}
				TimedText t = new TimedText(contact_id,inputString);
				array.add(t);
				contacts.put(contact_id,array);
				cursor.moveToNext();
			}

		}

		if (cursor != null) {
			cursor.close();
		}

		return contacts;

	}
	
	
	
	/**
	 * Same delete as deleteAll, but on DatabaseManager2's writable database; returns the number of
	 * rows removed.
	 */
	public int clearAll(){
		 
		int rows = 0;
		
		SQLiteDatabase db = DatabaseManager2.getInstance().getWritableDatabase();
		rows = db.delete("addressbook_contacts", null, null);
		
		return rows;
	}
}
