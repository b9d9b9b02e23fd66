/*
 * Opens one SQLite database per signed-in account and exposes it through the inherited database
 * field as a lazily created singleton. The file name comes from buildDbName. ProfileDbHelper
 * creates the profile table and the profile-contact table the first time that file is created.
 */
package com.zalteria.sdk.android.internal.profile;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.internal.innerapi.SessionUtils;
import com.zalteria.sdk.android.internal.main.DatabaseManager;
import com.zalteria.sdk.android.internal.main.chat.ProfileContactRelDao;
import com.zalteria.sdk.android.internal.main.chat.ProfileStore;
import com.zalteria.sdk.android.internal.service.crypto.CryptoUtils;

public class ProfileDatabase extends DatabaseManager {
    private static final String TAG = ProfileDatabase.class.getSimpleName();
    private static volatile ProfileDatabase instance = null;

    private ProfileDatabase(Context context) {
            // Opening happens once, in the singleton's constructor, with whatever account id is
            // current at that moment.
            if (database == null) {
            	String databaseName = buildDbName();
                database = new ProfileDbHelper(context, databaseName).getWritableDatabase();
        }
    }

    public static ProfileDatabase getInstance() {
    	if (instance == null) {
    		synchronized (ProfileDatabase.class) {
    			if (instance == null) {
    				instance = new ProfileDatabase(ZalteriaSdk.getContext());
    			}
    		}
    	}
    	
    	return instance;
    }
    
    private String buildDbName() {
		String name = null;
		// Build profile database name.
		String accountId = SessionUtils.getAccountId();
		// With an empty account id the name stays null, which SQLiteOpenHelper treats as an
		// in-memory database that is lost when it is closed.
		if (!TextUtils.isEmpty(accountId)) {
			name = "zkprofile_" + CryptoUtils.md5(accountId)
					+ ".db";
		}
		return name;
	}

    private static class ProfileDbHelper extends SQLiteOpenHelper {
    	public ProfileDbHelper(Context context, String databaseName) {
			// Schema version 1 with an empty onUpgrade, so raising the version would leave the
			// existing tables as they are.
			super(context, databaseName, null, 1);
		}
    	
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(ProfileStore.createTableSql());
			db.execSQL(ProfileContactRelDao.getCreateTableSql());
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, 
				int oldVersion, 
				int newVersion) {
		}
		
	}
}
