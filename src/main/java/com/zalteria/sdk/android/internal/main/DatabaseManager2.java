/*
 * Opens the SDK's single SQLite database "sdk_data.db" at schema version 17 and keeps it in the
 * database field inherited from DatabaseManager. The nested helper builds every table at once on a
 * fresh install, or runs the numbered migration steps in order when an older version is found.
 * initialize must be called once with a Context before getInstance, which otherwise throws. The
 * first call opens the writable database, and that is what triggers onCreate or onUpgrade.
 */
package com.zalteria.sdk.android.internal.main;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalteria.sdk.android.CallLogEntry;
import com.zalteria.sdk.android.internal.main.chat.AddressBookTable;
import com.zalteria.sdk.android.internal.main.chat.CallLogTable;
import com.zalteria.sdk.android.internal.main.chat.CallSubLogTable;
import com.zalteria.sdk.android.internal.main.chat.ConnectionStore;
import com.zalteria.sdk.android.internal.main.chat.ContactGroupDao;
import com.zalteria.sdk.android.internal.main.chat.ContactGroupIdentifierDao;
import com.zalteria.sdk.android.internal.main.chat.ContactImageQueueDao;
import com.zalteria.sdk.android.internal.main.chat.DestinationRateDao;
import com.zalteria.sdk.android.internal.main.chat.PendingInvitationDao;
import com.zalteria.sdk.android.internal.main.chat.TopUpStore;

public class DatabaseManager2 extends DatabaseManager {

    private static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            // Raising the version from 17 is what makes SQLiteOpenHelper call onUpgrade on
            // existing installs. A new table has to be added both to onCreate and to a new step in
            // onUpgrade.
            super(context, "sdk_data.db", null, 17);
        }

        /**
         * Runs only when the database file does not exist yet and creates the version 17 schema
         * directly, so none of the upgrade steps run for a new install.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CallLogTable.createTableSql());
            db.execSQL(TopUpStore.createTableSql());
            db.execSQL(DestinationRateDao.getCreateTableSql());
            db.execSQL(ContactGroupDao.getCreateTableSql());
            db.execSQL(ConnectionStore.createTableSql());
            db.execSQL(AddressBookTable.createTableSql());
            db.execSQL(CallSubLogTable.createTableSql());
            db.execSQL(ContactGroupIdentifierDao.getCreateTableSql());
            db.execSQL(PendingInvitationDao.getCreateTableSql());
            db.execSQL(ContactImageQueueDao.getInstance().getCreateTableSql());
        }

        /**
         * Each step is guarded by oldVersion being below its own number, and the steps are not
         * exclusive, so an old database runs every later step in order. For example, oldVersion 12
         * runs steps 13, 14, 15, 16 and 17, and at step 17 it adds the profileImage column because
         * 12 is at least 11.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion < 2) {
                db.execSQL(ContactGroupDao.getCreateTableSql());
                db.execSQL(ContactGroupIdentifierDao.getCreateTableSql());
            }
            if (oldVersion < 4) {
                db.execSQL("DROP TABLE IF EXISTS contact_group_identifiers");
                db.execSQL(ContactGroupIdentifierDao.getCreateTableSql());
            }
            if (oldVersion < 5) {
                db.execSQL(ConnectionStore.createTableSql());
                db.execSQL(AddressBookTable.createTableSql());
            }
            if (oldVersion < 7) {
                db.execSQL(TopUpStore.createTableSql());
            }
            if (oldVersion < 8) {
                db.execSQL(CallSubLogTable.createTableSql());
            }
            if (oldVersion < 9) {
                // delete this table
                db.execSQL(ContactGroupIdentifierDao.getCreateTableSql());
                db.execSQL("DROP TABLE IF EXISTS contact_group_contacts");
            }
            if (oldVersion < 10) {
                // delete this table
                db.execSQL("DROP TABLE IF EXISTS contacts");
                db.execSQL("DROP TABLE IF EXISTS raw_contacts");
                db.execSQL("DROP TABLE IF EXISTS identifiers");
                db.execSQL("DROP TABLE IF EXISTS call_sub_logs");
                db.execSQL(CallSubLogTable.createTableSql());
                // readCallLog reads the columns of steps 13 and 15, so they are added first; those
                // steps then only hit the swallowed duplicate-column error.
                CallLogTable.addUnseenMissedCallColumn(db);
                CallLogTable.addProfileIdColumn(db);
                // read all the calls from call_logs
                Cursor cursor = db.query("call_logs", null,
                        null, null, null, null, null);
                CallLogTable callLogTable = CallLogTable.getInstance();
                if (cursor != null) {
                    // Copies every call_logs row into call_sub_logs as one sub log with the
                    // parent's row id, number, call time and duration, so each existing call
                    // starts with exactly one sub call.
                    for (int rowIndex = 0; rowIndex < cursor.getCount(); rowIndex++) {
                        cursor.moveToPosition(rowIndex);
                        CallLogEntry callLogEntry = callLogTable
                                .readCallLog(cursor);

                        ContentValues entry = new ContentValues();
                        entry.put("call_log_id",
                                Long.valueOf(callLogEntry.getRowId()));
                        entry.put("phone_number", callLogEntry.getNumber());
                        entry.put("timestamp",
                                Long.valueOf(callLogEntry.getCallTime()));
                        entry.put("duration",
                                Integer.valueOf(callLogEntry.getCallDuration()));
                        db.insert("call_sub_logs", null, entry);
                    }
                }
                if (cursor != null)
                    cursor.close();

                // mark all the entries are already processed
                ContentValues values = new ContentValues();
                // A null where clause updates every row, matching the one sub log inserted per
                // call above.
                values.put("num_of_sub_call", "1");
                db.update("call_logs", values, null, null);
            }
            if (oldVersion < 11) {
                db.execSQL("DROP TABLE IF EXISTS zalteria_connections");
                db.execSQL(ConnectionStore.createTableSql());
            }
            if (oldVersion < 12) {
                // The where clause "1" is always true in SQLite, so this removes every row while
                // keeping the table.
                db.delete("zalteria_connections", "1", null);
            }
            if (oldVersion < 13) {
                CallLogTable.addUnseenMissedCallColumn(db);
            }
            if (oldVersion < 14) {
                db.execSQL(PendingInvitationDao.getCreateTableSql());
            }
            if (oldVersion < 15) {
                CallLogTable.addProfileIdColumn(db);
            }
            if (oldVersion < 16) {
                AddressBookTable.getInstance().deleteAll(db);
            }
            if (oldVersion < 17) {
                // Below 11 the table was just rebuilt with profileImage.
                if (oldVersion >= 11) {
                    ConnectionStore.addProfileImageColumn(db);
                }
                db.execSQL(ContactImageQueueDao.getInstance().getCreateTableSql());
            }
        }
    }

    private static DatabaseManager2 instance;

    /**
     * Throws until initialize has run, because the instance needs a Context to open the database.
     */
    public static DatabaseManager2 getInstance() {
        if (instance == null) {
            throw new RuntimeException(
                    "Must run initDataBase(Application application) before an instance can be obtained");
        }
        return instance;
    }

    public static void initialize(Context context) {
        // Only the first call creates the instance; later calls, even with another Context, are
        // ignored.
        if (instance == null) {
            instance = new DatabaseManager2(context);
        }
    }

    private DatabaseManager2(Context context) {
        // The database field is inherited, so a connection already opened there is reused.
        // getWritableDatabase is where creation or migration happens, on the calling thread.
        if (database == null) {
            DatabaseHelper helper = new DatabaseHelper(context);
            database = helper.getWritableDatabase();
        }
    }
}
