/*
 * Process-wide SQLite access point. A lazily created singleton opens one database file and
 * forwards insert, update, delete and query calls to it. Until the SDK's migration manager reports
 * completion, data lives in a shared temporary file. A name listener then calls
 * switchToUserDatabase, which opens the per-account file, swaps it in and deletes the temporary
 * file. DatabaseHelper creates the self-destruction, purchase and unconsumed-purchase tables on
 * first open, and adds the two purchase tables when upgrading from version 1.
 */
package com.belbelio.android.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.internal.innerapi.MigrationManager;
import com.zalteria.sdk.android.internal.innerapi.SessionUtils;
import com.zalteria.sdk.android.internal.innerapi.InnerApiProvider;

public class DatabaseManager {

	/**
	 * volatile lets the double-checked locking in getInstance publish a fully constructed instance
	 * to other threads.
	 */
	private static volatile DatabaseManager instance;
	/**
	 * True while the temporary file is open; switchToUserDatabase clears it, so a later name
	 * callback does nothing.
	 */
	private boolean temporary;

	/**
	 * Replaced by switchToUserDatabase; the forwarding methods read this field on every call and
	 * so follow the swap.
	 */
	protected SQLiteDatabase database;
	
    private static class DatabaseHelper extends SQLiteOpenHelper {
    	
        public DatabaseHelper(Context context, String databasePath) {
            super(context, databasePath, null, DatabaseHelper.DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            // The self-destruction schema comes from SelfDestructionDao, so that class and this
            // helper share one table definition.
            sqLiteDatabase.execSQL(SelfDestructionDao.getCreateTableSql());
			sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "+TABLE_PURCHASE+" (payload VARCHAR, user_unique_id VARCHAR, orderId VARCHAR, purchaseState VARCHAR, signature VARCHAR);");
			// purchaseToken is the primary key, so inserting the same token twice fails instead of
			// adding a duplicate row.
			sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "+TABLE_UNCONSUMED+" (purchaseToken VARCHAR PRIMARY KEY, purchaseData VARCHAR, transactionSignature VARCHAR, consumed INTEGER, verified INTEGER );");
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
        	// A version 1 file lacks both purchase tables; IF NOT EXISTS makes rerunning these
        	// statements harmless.
        	if(i<2) {
				sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "+TABLE_PURCHASE+" (payload VARCHAR, user_unique_id VARCHAR, orderId VARCHAR, purchaseState VARCHAR, signature VARCHAR);");
				sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "+TABLE_UNCONSUMED+" (purchaseToken VARCHAR PRIMARY KEY, purchaseData VARCHAR, transactionSignature VARCHAR, consumed INTEGER, verified INTEGER );");
        	}
        }

        /**
         * Raising this value makes existing files go through onUpgrade, which only handles the
         * step from versions below 2.
         */
        final static private int DATABASE_VERSION = 2;
		final static private String TABLE_PURCHASE = "purchase_table";

		final static private String TABLE_UNCONSUMED = "unconsumed_inapp";
    }
    
    private DatabaseManager(Context context) {

        // In a fresh instance the field is still null, so this body runs.
        if (database == null) {

            String databasePath;

            // When migration is complete, this opens the account file directly and deletes any
            // leftover temporary file. Otherwise it opens the temporary file and waits for a name
            // callback to switch over.
            if (InnerApiProvider.getMigrationManager().isMigrationComplete()) {
                //userDB
                databasePath = getUserDbName();
                context.getApplicationContext().deleteDatabase(getTempDbName());
            } else {
                temporary = true;
                databasePath = getTempDbName();

                InnerApiProvider.getMigrationManager()
                                .addNameListener(
                                        new MigrationManager.NameListener() {
                                            @Override
                                            public void onName(String accountId) {
                                                switchToUserDatabase(accountId);
                                            }
                                        }
                                );
            }

            // A null path, which getUserDbName returns for an empty account id, makes
            // SQLiteOpenHelper use an in-memory database.
            DatabaseHelper helper = new DatabaseHelper(context,
                    databasePath);

            // Opens or creates the file on the calling thread and runs onCreate or onUpgrade as
            // needed.
            database = helper.getWritableDatabase();

        }
    }
    
    public static DatabaseManager getInstance() {
        // A local copy means the common path reads the volatile field only once.
        DatabaseManager tmpInstance = instance;
        if (tmpInstance == null) {

            synchronized (DatabaseManager.class) {

                // Re-read under the lock so that two threads racing past the first check build
                // only one instance.
                tmpInstance = instance;
                if (tmpInstance == null) {
                    // Needs ZalteriaSdk to already hold a context on the first call.
                    tmpInstance = new DatabaseManager(ZalteriaSdk.getContext());
                    instance = tmpInstance;
                }

            } // termination of the synchronized block
        }
        return tmpInstance;
    }

    private String getTempDbName() {
        return "zk_userTempUse.db";
    }

    private String getUserDbName() {
        String accountId = SessionUtils.getAccountId();

        // For account id 42 this gives zk_user_42.db.
        return TextUtils.isEmpty(accountId) ?  null :  "zk_user_" + accountId
                + ".db";
    }

    public int update(String table, ContentValues values, String whereClause,
                      String[] whereArgs) {
        return database.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return database.delete(table, whereClause, whereArgs);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return database.insert(table, nullColumnHack, values);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return database.rawQuery(sql, selectionArgs);
    }

    public Cursor query(String table, String[] columns, String selection,
                        String[] selectionArgs, String groupBy, String having, String orderBy) {
        return database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public Cursor query(String table, String[] columns, String selection,
                        String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        return database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public void switchToUserDatabase(String accountId) {

        // This guard makes repeated name callbacks, and any call after a direct open of the user
        // file, do nothing.
        if (temporary) {

            temporary = false;
            Context context = ZalteriaSdk.getContext();
            // The file name comes from the session's account id, not from the argument.
            String databasePath = getUserDbName();
            DatabaseHelper helper = new DatabaseHelper(context,
                    databasePath);

            // The new file is opened before the field is reassigned, so database moves straight
            // from one open handle to the other.
            SQLiteDatabase newDatabase = helper.getWritableDatabase();
            SQLiteDatabase oldDatabase = database;
            database = newDatabase;
            if (oldDatabase != null) {

                if (oldDatabase.isOpen()) {
                    oldDatabase.close();
                }

                // The temporary file is deleted only after its handle is closed, and only if an
                // old handle existed.
                context.deleteDatabase(getTempDbName());
            }
        }
    }
}
