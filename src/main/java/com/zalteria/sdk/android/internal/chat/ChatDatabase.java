/*
 * Opens the SQLite database that holds chats, messages and message status, as a lazily built
 * singleton. A temporary file is used at first. Once the migration manager reports completion, or
 * its name listener fires, the per-account file named from an MD5 of the account id is opened and
 * the temporary file is deleted. The nested helper creates the three tables on a fresh file and
 * upgrades older files step by step.
 */
package com.zalteria.sdk.android.internal.chat;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.internal.innerapi.InnerApiProvider;
import com.zalteria.sdk.android.internal.innerapi.MigrationManager;
import com.zalteria.sdk.android.internal.innerapi.SessionUtils;
import com.zalteria.sdk.android.internal.main.DatabaseManager;
import com.zalteria.sdk.android.internal.main.chat.ChatStore;
import com.zalteria.sdk.android.internal.main.chat.MessageStatusDao;
import com.zalteria.sdk.android.internal.main.chat.MessageStore;
import com.zalteria.sdk.android.internal.service.crypto.CryptoUtils;

public class ChatDatabase extends DatabaseManager {

	private static final String TAG = ChatDatabase.class.getSimpleName();
	/**
	 * Volatile so that the double-checked locking in getInstance sees a fully built object.
	 */
	private static volatile ChatDatabase instance;

	/**
	 * True while the handle points at the temporary file. onUserChanged acts only while this is
	 * set and then clears it, so the switch happens at most once per instance.
	 */
	private boolean usingTempDatabase;

	public static ChatDatabase getInstance() {
		if (instance == null) {
			synchronized (ChatDatabase.class) {
				if (instance == null) {
					instance = new ChatDatabase(ZalteriaSdk.getContext());
				}
			}
		}
		return instance;
	}

	/**
	 * After this, the next getInstance call builds a new object, whose constructor keeps an
	 * already set database handle instead of opening another.
	 */
	public static void resetInstance() {
		synchronized (ChatDatabase.class) {
			instance = null;
		}
	}

	private ChatDatabase(Context context) {
		// if a shared database instance exists reuse it
		if (database != null) {
			return;
		}
		// Starts from the temporary name; the per-account name is chosen only when migration has
		// completed.
		String name = getTempDatabaseName();
		boolean useTemp = true;
		// When migration is complete, the per-account file is opened directly and the temp file is
		// dropped. Otherwise the temp file is used until the name listener fires.
		if (InnerApiProvider.getMigrationManager().isMigrationComplete()) {
			useTemp = false;
			name = getDatabaseName();
			// delete the temp database, no longer needed
			context.getApplicationContext().deleteDatabase(getTempDatabaseName());
		}
		usingTempDatabase = useTemp;
		if (useTemp) {
			// The listener lets a later name event move this instance onto the per-account file.
			InnerApiProvider.getMigrationManager().addNameListener(new MigrationManager.NameListener() {
				@Override
				public void onName(String name) {
					ChatDatabase.this.onUserChanged(name);
				}
			});
		}
		database = new ChatDatabaseHelper(context, name).getWritableDatabase();
	}
	
	private String getTempDatabaseName() {
		return "_tmpImDbMg.db";
	}
	
	// the name of the database file in app storage
	private String getDatabaseName() {
		String accountId = SessionUtils.getAccountId();
		// Returns null when no account id is set, and SQLiteOpenHelper then opens an in-memory
		// database.
		return TextUtils.isEmpty(accountId) ? null : "zkim_" + CryptoUtils.md5(accountId) + ".db";
	}

	public void onUserChanged(String name) {
		if (!usingTempDatabase) {
			return;
		}
		usingTempDatabase = false;
		Context context = ZalteriaSdk.getContext();
		// The new file is opened and assigned before the old handle is closed, so the field is
		// moved to a working handle before the old one goes away.
		SQLiteDatabase newDatabase = new ChatDatabaseHelper(context, getDatabaseName()).getWritableDatabase();
		SQLiteDatabase oldDatabase = database;
		database = newDatabase;
		if (oldDatabase != null) {
			// delete the old temp database
			if (oldDatabase.isOpen()) {
				oldDatabase.close();
			}
			// The temporary file is deleted only after its handle is closed.
			context.deleteDatabase(getTempDatabaseName());
		}
	}

	private static class ChatDatabaseHelper extends SQLiteOpenHelper {
		/**
		 * Raising this makes SQLiteOpenHelper call onUpgrade on existing files, passing their
		 * stored version.
		 */
		private static final int DB_VERSION = 12;

		public ChatDatabaseHelper(Context context, String databaseName) {
			super(context, databaseName, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(ChatStore.getCreateTableSql());
			db.execSQL(MessageStore.getCreateTableSql());
			db.execSQL(MessageStatusDao.getCreateTableSql());
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			if (oldVersion < 2) {
				MessageStore.addReadAndValidForColumns(db);
			}
			if (oldVersion < 4) {
				MessageStore.addDeliveryTsColumn(db);
			}
			if (oldVersion < 5) {
				MessageStore.addAttachEncAlgoColumn(db);
			}
			
			if (oldVersion < 6) {
				MessageStore.addIsUploadedColumn(db);
			}

			if (oldVersion < 7) {
				MessageStore.addAccuracyColumns(db);
			}

			if (oldVersion < 8) {
				MessageStore.addCustomField1Column(db);
			}

			if (oldVersion < 10) {
				db.execSQL(MessageStatusDao.getCreateTableSql());
			}

			if (oldVersion < 11) {
				ChatStore.addChatTypeAndProfileColumns(db);
			}

			if (oldVersion < 12) {
				ChatStore.addChatConfigColumns(db);
			}
		}
	}
}
