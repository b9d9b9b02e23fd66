/*
 * Reads and writes the zalteria_connections table through the database that DatabaseManager2
 * provides, turning each row into a CallRecord with readRow. Writes go through saveConnection or
 * saveConnectionWithImage. Each first asks hasConnection whether the pair exists, then either
 * inserts a full row or updates the other columns in place. Lookups return null or an empty
 * collection instead of throwing when nothing matches or an SQLException is caught. isSameReseller
 * is read as a flag: any value above zero counts in getSameResellerIds and getSameResellerNumbers.
 */
package com.zalteria.sdk.android.internal.main.chat;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zalteria.sdk.android.internal.main.DatabaseManager2;
import com.zalteria.sdk.android.internal.main.data.source.model.CallRecord;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Singleton store over the zalteria_connections table. The save methods treat the pair (number,
 * people_id) as the row key by checking for it before inserting.
 */
public class ConnectionStore {
	private static volatile ConnectionStore instance = null;
	private static final String TAG = ConnectionStore.class.getSimpleName();

	/**
	 * Projection for full-row queries. readRow looks columns up by name, so it does not rely on
	 * this order.
	 */
	private static final String[] COLUMNS = new String[] {
        "people_id",
        "zalteria_user_id",
        "number",
        "isSameReseller",
        "otherCapabilities",
        "profileImage"
    };

	/**
	 * Copies the cursor's current row into a ContentValues and takes each field by column name.
	 * The cursor must already sit on a row, and it is neither moved nor closed here.
	 */
	private CallRecord readRow(Cursor cursor) {
        CallRecord cr = new CallRecord();
        ContentValues cv = new ContentValues();

        DatabaseUtils.cursorRowToContentValues(cursor, cv);

        // get people id
        cr.peopleId = cv.getAsInteger("people_id");
        // get zalteria id
        cr.zalteriaUserId = cv.getAsInteger("zalteria_user_id");
        // get number
        cr.number = cv.getAsString("number");
        // get reseller flag and capabilities
        cr.isSameReseller = cv.getAsInteger("isSameReseller");
        cr.otherCapabilities = cv.getAsInteger("otherCapabilities");
        // get profile image
        cr.profileImage = cv.getAsString("profileImage");

        return cr;
    }
	
	private ConnectionStore(){}

	public static final String createTableSql() {
		return "CREATE TABLE IF NOT EXISTS zalteria_connections (people_id INTEGER,zalteria_user_id INTEGER,number VARCHAR,isSameReseller INTEGER,otherCapabilities INTEGER,profileImage VARCHAR);";
	}

	public static void addProfileImageColumn(SQLiteDatabase db) {
		// Rows that already exist get '' in the new column, which getProfileImage and
		// findByPeopleId treat as having no image.
		db.execSQL("ALTER TABLE zalteria_connections ADD profileImage VARCHAR DEFAULT ''");
	}
	
	/**
	 * Double-checked locking: the volatile field lets threads that skip the lock see the fully
	 * built instance.
	 */
	public static ConnectionStore getInstance() {
		if (instance == null) {
			synchronized (ConnectionStore.class) {
				if (instance == null) {
					instance = new ConnectionStore();
				}
			}
		}
		return instance;
	}

	/**
	 * Removes every row for that people id, whatever its number, and returns how many were
	 * removed.
	 */
	public int deleteByPeopleId(long peopleId) {
		int numRows = DatabaseManager2.getInstance()
				.getDatabase()
				.delete(
						"zalteria_connections",
						"people_id" +
						"=?",
						new String[] { String.valueOf(peopleId) });
		return numRows;
	}

	public long saveConnection(long userId, int zalteriaUserId, String number, int isReseller, int otherCapabilities) {
		ContentValues cv = new ContentValues();
		cv.put("zalteria_user_id", zalteriaUserId);
		cv.put("isSameReseller", isReseller);
		cv.put("otherCapabilities", otherCapabilities);

		SQLiteDatabase db = DatabaseManager2.getInstance().getDatabase();

		// The return value depends on the branch. A new pair gives the SQLite row id, or -1 if the
		// insert fails. An existing pair gives the count of rows updated, normally 1.
		long assignedId = 0;
		if (!hasConnection(number, userId)) {
			// The key columns are set only for an insert. On update they serve as the WHERE match
			// and stay unchanged.
			cv.put("number", number);
			cv.put("people_id", userId);
			assignedId = db.insert("zalteria_connections",
					                null, cv);
		} else {
			assignedId = db.update("zalteria_connections", cv,
					"number" + "= ? AND " +
					"people_id" + " = ?",
					new String[]{number, String.valueOf(userId)});
		}

		return assignedId;
	}

	public long saveConnectionWithImage(long userId, int zalteriaUserId, String number, int isReseller, int otherCapabilities, String profileImage) {
		ContentValues cv = new ContentValues();
		cv.put("zalteria_user_id", zalteriaUserId);
		cv.put("isSameReseller", isReseller);
		cv.put("otherCapabilities", otherCapabilities);
		// Same flow as saveConnection, except that profileImage is written on both insert and
		// update.
		cv.put("profileImage", profileImage);

		SQLiteDatabase db = DatabaseManager2.getInstance().getDatabase();

		long assignedId = 0;
		if (!hasConnection(number, userId)) {
			cv.put("number", number);
			cv.put("people_id", userId);
			assignedId = db.insert("zalteria_connections",
					                null, cv);
		} else {
			assignedId = db.update("zalteria_connections", cv,
					"number" + "= ? AND " +
					"people_id" + " = ?",
					new String[]{number, String.valueOf(userId)});
		}

		return assignedId;
	}
	
	/**
	 * A negative id or empty number gives -1, the same value a failed insert returns. Otherwise
	 * the row is saved with zalteria id 0, flag 3 and capabilities 0.
	 */
	public long addConnection(long userId, String number) {
		if ((userId < 0) || TextUtils.isEmpty(number)) {
			return -1;
		} else {
			return saveConnection(userId, 0, number,
					3, 0);
		}
	}

	/*
	 * Get connection by phone number
	 */
	public CallRecord findByNumber(String phoneNumber) {
		CallRecord callRec = null;
		Cursor cursor = null;

		// An empty number returns null without a query. Otherwise only the first matching row is
		// read, and an SQLException also yields null.
		if (!TextUtils.isEmpty(phoneNumber)) {

			try {
				SQLiteDatabase db = DatabaseManager2.getInstance().getDatabase();
		
				String [] args = { phoneNumber };
		
				cursor = db.query("zalteria_connections",
		    			COLUMNS,
		    			"number" + "=?", args,
		    			null, null, null);
		
				if (cursor.moveToFirst()) {
					callRec = readRow(cursor);
				}
				
			} catch (SQLException e) {
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

        return callRec;
	}

	public boolean hasConnection(String number, long userId) {
		Cursor cursor = null;
		// Starts true and is cleared on each failure path: empty number, null cursor, no matching
		// row or SQLException. A failed query therefore reports the pair as absent, and the save
		// methods then insert.
		boolean hasConnection = true;

		if (TextUtils.isEmpty(number)) {
			hasConnection = false;
		} else {
			try {
				String [] args = { number, String.valueOf(userId) };
				String [] column = { "people_id" };

				cursor = DatabaseManager2.getInstance().getDatabase().query(
						"zalteria_connections",
						column,
						"number" + " = ? AND " +
							"people_id" + " = ?", args,
						null, null, null);
				
				if ((cursor == null) || (cursor.getCount() <= 0)) {
					hasConnection = false;
				}

			} catch (SQLException e) {
		        hasConnection = false;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		
		return hasConnection;
	}

	public boolean updateProfileImage(String number, String profileImage) {
		SQLiteDatabase db = DatabaseManager2.getInstance().getDatabase();
		// Matches on number alone, so every row with that number gets the image, across all people
		// ids. It returns true if at least one row changed.
		String [] args = { number };

		ContentValues cv = new ContentValues();
		cv.put("profileImage", profileImage);
		// update profile image
		int updated = db.update("zalteria_connections", cv,
				"number" + "=?", args);

		return (updated > 0);
	}

	public String getProfileImage(long peopleId) {
		Cursor cursor = null;

		SQLiteDatabase db = DatabaseManager2.getInstance().getDatabase();

		String [] args = { String.valueOf(peopleId) };

		CallRecord callRecord = null;

		try {
			cursor = db.query("zalteria_connections", COLUMNS,
					"people_id" + "=?",
					args, null, null, null);

			// Only the first row for the people id is read. With several rows, which one comes
			// first is not fixed, because the query gives no ordering.
			if (cursor != null && cursor.moveToFirst()) {
				callRecord = readRow(cursor);
			}
		} catch (SQLException e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		// An empty or missing image gives null, so the '' column default never reaches callers.
		return ((callRecord != null) && (!TextUtils.isEmpty(callRecord.profileImage)))?callRecord.profileImage:null;
	}

	public boolean markAsReseller(String number) {
		boolean updatedRows = false;
		
		// An empty number returns false without a query. Otherwise every row with that number gets
		// flag 3, the same value addConnection writes.
		if (!TextUtils.isEmpty(number)) {
			SQLiteDatabase db = DatabaseManager2.getInstance().getDatabase();
	
			String [] args = { number };
	
			ContentValues cv = new ContentValues();
			cv.put("isSameReseller",
					3);
	
			// update reseller flag
			int updated = db.update("zalteria_connections", cv,
					"number" + "=?", args);
	
			updatedRows = (updated > 0);
		}

		return updatedRows;
	}

	/*
	 * Get connection by people id, only if it has a profile image and a number
	 */
	public CallRecord findByPeopleId(long peopleId) {
		Cursor cursor = null;

		SQLiteDatabase db = DatabaseManager2.getInstance().getDatabase();

		String [] args = { String.valueOf(peopleId) };

		CallRecord callRecord = null;

		try {
			cursor = db.query("zalteria_connections", COLUMNS,
					"people_id" + "=?",
					args, null, null, null);

			if (cursor != null && cursor.moveToFirst()) {
				callRecord = readRow(cursor);
			}
		} catch (SQLException e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return ((callRecord != null) && (!TextUtils.isEmpty(callRecord.profileImage)) &&
				(!TextUtils.isEmpty(callRecord.number)))?callRecord:null;
	}

	public HashSet<Long> getSameResellerIds() {
		HashSet<Long> ids = new HashSet<Long>();
		Cursor cursor = null;

		try {
			String [] column = { "people_id",
					"isSameReseller" };
			cursor = DatabaseManager2.getInstance().getDatabase().query(
									"zalteria_connections",
									column, null, null, null, null, null);

			// Walks rows by absolute position from 0 to count-1. Column 1 is isSameReseller and
			// column 0 the people id, as in the projection above. The set drops duplicates when
			// one person has several flagged numbers.
			int numRecords = cursor.getCount();
			cursor.moveToFirst();
			for (int index = 0; index < numRecords; index++) {
				cursor.moveToPosition(index);
				if (cursor.getInt(1) > 0) {
					ids.add(cursor.getLong(0));
				}
			}
		} catch (SQLException e) {

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return ids;
	}

	public HashSet<String> getSameResellerNumbers() {
		HashSet<String> numbers = new HashSet<String>();
		Cursor cursor = null;

		try {
			String [] column = { "number",
					"isSameReseller" };
			cursor = DatabaseManager2.getInstance().getDatabase().query(
									"zalteria_connections",
									column, null, null, null, null, null);

			// Same walk as getSameResellerIds, keeping the number column instead. Equal numbers
			// under different people ids collapse into one entry.
			int numRecords = cursor.getCount();
			cursor.moveToFirst();
			for (int index = 0; index < numRecords; index++) {
				cursor.moveToPosition(index);
				if (cursor.getInt(1) > 0) {
					numbers.add(cursor.getString(0));
				}
			}
		} catch (SQLException e) {

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return numbers;
	}

	public List<CallRecord> getAll() {
		Cursor cursor = null;
		ArrayList<CallRecord> connections = new ArrayList<CallRecord>();

		try {
			cursor = DatabaseManager2.getInstance().getDatabase()
					.query("zalteria_connections",
					COLUMNS, null, null, null, null, null);

			cursor.getCount();
			// Each row becomes one CallRecord. An empty table gives an empty list, and an
			// SQLException returns whatever rows were read before it.
			if (cursor.moveToFirst()) {
				do {
					CallRecord cr = readRow(cursor);
					if (cr != null) {
						connections.add(cr);
					}
				} while (cursor.moveToNext());
			}
		} catch (SQLException e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
        }

		return connections;
	}

	/**
	 * Empties the table and returns the count of deleted rows.
	 */
	public int deleteAll() {
	    int rowsDeleted =
				DatabaseManager2.getInstance().getDatabase().delete("zalteria_connections", null, null);

	    return rowsDeleted;
	}
} // public class ConnectionStore
