/*
 * Owns one SQLite database file for the SDK and hands out a single shared DbAdapter for it.
 * initialize builds the instance with the application context and opens it; getInstance creates it
 * on demand and reopens it whenever the static isReady flag is false. The nested DbHelper defines
 * the schema, building all tables at version 13 for new installs and adding them step by step for
 * older files. close and finalize clear isReady, which makes the next getInstance reopen the file.
 * getSetting is the only query shown, reading key/value rows from the settings table.
 */
package com.zalteria.sdk.android.internal.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zalteria.sdk.android.ZalteriaSdk;

public class DbAdapter {

  /**
   * Private, and only called from initialize, so at most one helper and one database connection
   * exist per process.
   */
  private DbAdapter(Context context) {
    this.helper = new DbHelper(context);
    this.context = context;
  }

  /**
   * Schema owner for the file: SQLiteOpenHelper calls onCreate when the file is missing and
   * onUpgrade when its stored version is lower than DATABASE_VERSION, both from inside
   * getWritableDatabase.
   */
  private static class DbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "com.callator.android.db";

    /**
     * Raising this number makes the next getWritableDatabase call onUpgrade with the old number. A
     * new table therefore needs both a CREATE in onCreate and a matching "oldVersion < N" step in
     * onUpgrade, or upgraded files and new files will differ.
     */
    private static final int DATABASE_VERSION =
        13;

    public DbHelper(Context context) {
      super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      // Runs only for a file that does not exist yet, so it must build every table at its current
      // shape in one pass; IF NOT EXISTS makes each statement harmless if the table is already
      // there.
      db
          .execSQL("CREATE TABLE IF NOT EXISTS recent_calls ("
              + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
              + "name VARCHAR,"
              + "mobile_no VARCHAR,time INTEGER,"
              + "call_type VARCHAR,duration INTEGER,"
              + "contactId INTEGER," + " userName VARCHAR);");

      db.execSQL("CREATE TABLE IF NOT EXISTS callator_connections ("
          + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
          + "contactId INTEGER,"
          + "callatorUserId INTEGER,"
          + "number VARCHAR);");

      db.execSQL("CREATE TABLE IF NOT EXISTS favorites ("
          + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
          + "contactId INTEGER,name VARCHAR,"
          + "number VARCHAR);");

      db
          .execSQL("CREATE TABLE IF NOT EXISTS favorites_exceptions ("
              + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
              + "contactId INTEGER," + "name VARCHAR,"
              + "number VARCHAR);");

      db.execSQL("CREATE TABLE IF NOT EXISTS settings ("
          + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
          + "var_owner VARCHAR,"
          + "var_key VARCHAR," + "var_value VARCHAR" + ");");

      db
          .execSQL("CREATE TABLE IF NOT EXISTS available_premium_minutes ("
              + "id "
              + " INTEGER PRIMARY KEY AUTOINCREMENT,"
              + "subscriptionId VARCHAR," + "subscriptionName VARCHAR,"
              + "subscriptionType VARCHAR,"
              + "pstnTime VARCHAR," + "voipTime VARCHAR,"
              + "setupFee VARCHAR," + "currency VARCHAR,"
              + "countryList VARCHAR," + "productID VARCHAR" + ");");

      db.execSQL("CREATE TABLE IF NOT EXISTS deployed_package ("
          + "id "
          + " INTEGER PRIMARY KEY AUTOINCREMENT,"
          + "subscriptionId VARCHAR,"
          + "subscriptionName VARCHAR,"
          + "deployedTime VARCHAR,"
          + "subscriptionType VARCHAR,"
          + "totalPstnTime VARCHAR,"
          + "consumedPstnTime VARCHAR,"
          + "totalVoipTime VARCHAR,"
          + "consumedVoipTime VARCHAR,"
          + "countryList VARCHAR,"
          + "productID VARCHAR,"
          + "remainingMinute VARCHAR," + "giveaway VARCHAR" + ");");

      db
          .execSQL("CREATE TABLE IF NOT EXISTS available_premium_minutes_time ("
              + "update_time VARCHAR" + ");");

      // No primary key is declared here, so rows are told apart only by SQLite's implicit rowid,
      // and duplicate purchase rows are accepted.
      db
          .execSQL("CREATE TABLE IF NOT EXISTS successful_purchase_detail ("
              + "payload VARCHAR, username VARCHAR,"
              + " password VARCHAR, orderId VARCHAR," 
              + " purchaseState VARCHAR," 
              + " signature VARCHAR" + ");");

      db
          .execSQL("CREATE TABLE IF NOT EXISTS addressbook_contacts ("
              + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
              + "contactid INTEGER," + "" + "phonenumber VARCHAR" + ");");
      
      // purchaseToken is the primary key, so inserting a second row with the same token violates
      // the key unless the insert chooses a conflict strategy.
      db.execSQL("CREATE TABLE IF NOT EXISTS unconsumed_inapp_products ("
             + "purchaseToken VARCHAR PRIMARY KEY, "
             + "purchaseData VARCHAR, "
             + "transactionSignature VARCHAR, "
             + "consumed INTEGER, verified INTEGER " + ");");
      
      db.execSQL("CREATE TABLE IF NOT EXISTS available_topups ("
            + "packageId VARCHAR PRIMARY KEY NOT NULL, "
            + "currencyCode VARCHAR, "
            + "priceFES VARCHAR, "
            + "packageName VARCHAR, "
            + "pricePlay VARCHAR,"
            + "bonusPercent VARCHAR " + ");");
      db.execSQL("CREATE TABLE IF NOT EXISTS credits_info ("
              + "currencyCode VARCHAR PRIMARY KEY NOT NULL, "
              + "credits VARCHAR, "
              + "time VARCHAR"
              + ");");
      
      db.execSQL("CREATE TABLE IF NOT EXISTS destination_rates ("
          + "destination_rates_id INTEGER PRIMARY KEY AUTOINCREMENT, "
          + "countryISO VARCHAR, "
          + "currencyCode VARCHAR, "
          + "rate_fixed VARCHAR, "
          + "rate_mobile VARCHAR, "
          + "minutes_fixed VARCHAR, "
          + "minutes_mobile VARCHAR "
          + ");");
    }

    /**
     * Each "if (oldVersion < N)" block is independent and they run top to bottom, so the steps
     * accumulate. For example, upgrading from 5 runs the blocks for 6, 7, 8, 9, 10, 11, 12 and 13
     * in that order. No block tests for 5, so a file at version 4 gets nothing extra on its way to
     * 5.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion,
        int newVersion) {
      Log.i(TAG, "Upgrading database from version " + oldVersion
          + " to " + newVersion);
      if (oldVersion < 2) {
        db.execSQL("CREATE TABLE IF NOT EXISTS callator_connections ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "contactId INTEGER,"
            + "callatorUserId INTEGER,"
            + "number VARCHAR);");

        db.execSQL("CREATE TABLE IF NOT EXISTS favorites ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "contactId INTEGER,"
            + "name VARCHAR,number VARCHAR);");
      }
      if (oldVersion < 3) {
        db
            .execSQL("CREATE TABLE IF NOT EXISTS favorites_exceptions ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "contactId INTEGER," + "name VARCHAR,"
                + "number VARCHAR);");
      }

      if (oldVersion < 4) {
        db.execSQL("CREATE TABLE IF NOT EXISTS settings ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "var_owner VARCHAR,"
            + "var_key VARCHAR,"
            + "var_value VARCHAR" + ");");
      }

      if (oldVersion < 6) {
        db
            .execSQL("CREATE TABLE IF NOT EXISTS available_premium_minutes ("
                + "id "
                + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "subscriptionId VARCHAR,"
                + "subscriptionName VARCHAR,"
                + "subscriptionType VARCHAR,"
                + "pstnTime VARCHAR,"
                + "voipTime VARCHAR,"
                + "setupFee VARCHAR,"
                + "currency VARCHAR,"
                + "countryList VARCHAR,"
                + "productID VARCHAR" + ");");

        db.execSQL("CREATE TABLE IF NOT EXISTS deployed_package ("
            + "id "
            + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "subscriptionId VARCHAR,"
            + "subscriptionName VARCHAR,"
            + "deployedTime VARCHAR,"
            + "subscriptionType VARCHAR,"
            + "totalPstnTime VARCHAR,"
            + "consumedPstnTime VARCHAR,"
            + "totalVoipTime VARCHAR,"
            + "consumedVoipTime VARCHAR,"
            + "countryList VARCHAR,"
            + "productID VARCHAR,"
            + "remainingMinute VARCHAR,"
            + "giveaway VARCHAR" + ");");
        
        db
            .execSQL("CREATE TABLE IF NOT EXISTS available_premium_minutes_time ("
                + "update_time VARCHAR" + ");");
      }

      if (oldVersion < 7) {
        db.execSQL("CREATE TABLE IF NOT EXISTS successful_purchase_detail ("
            + "payload VARCHAR, username VARCHAR,"
            + " password VARCHAR, orderId VARCHAR," 
            + " purchaseState VARCHAR," 
            + " signature VARCHAR" + ");");
      }
      
      // When the block for version 7 has just created successful_purchase_detail in this same
      // upgrade, the table already has purchaseState, so this ALTER throws. The catch logs the
      // error and lets the later steps run.
      if(oldVersion < 8) {
        try{
          db.execSQL("ALTER TABLE successful_purchase_detail ADD "
              + "purchaseState VARCHAR");
          
        } catch (SQLiteException sqlExcp) {
          Log.e(TAG, "Error onUpgrade, could not add column", sqlExcp);
        }
        
      }
            
      // Same pattern as above: signature is already present when the table was created by the
      // version 7 step, and the resulting SQLiteException is logged and skipped.
      if(oldVersion < 9) {
        try{
          db.execSQL("ALTER TABLE successful_purchase_detail ADD "
              + "signature VARCHAR");
          
        } catch (SQLiteException sqlExcp) {
          Log.e(TAG, "Error onUpgrade, could not add column", sqlExcp);
        }
        
      }
      
      // deployed_package as created by the version 6 step already contains giveaway, so upgrades
      // from 5 or lower reach the catch here.
      if(oldVersion < 10) {
        try{
          db.execSQL("ALTER TABLE deployed_package ADD "
              + "giveaway VARCHAR");
          
        } catch (SQLiteException sqlExcp) {
          Log.e(TAG, "Error onUpgrade, could not add column", sqlExcp);
        }
        
      }
      
      if (oldVersion < 11) {
        db
            .execSQL("CREATE TABLE IF NOT EXISTS addressbook_contacts ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "contactid INTEGER," + "" + "phonenumber VARCHAR" + ");");
      }
      
      if (oldVersion < 12) {
        db.execSQL("CREATE TABLE IF NOT EXISTS unconsumed_inapp_products ("
            + "purchaseToken VARCHAR PRIMARY KEY, "
            + "purchaseData VARCHAR, "
            + "transactionSignature VARCHAR, "
            + "consumed INTEGER, verified INTEGER " + ");");
      }
      
      if (oldVersion < 13) {
        db.execSQL("CREATE TABLE IF NOT EXISTS available_topups ("
              + "packageId VARCHAR PRIMARY KEY NOT NULL, "
              + "currencyCode VARCHAR, "
              + "priceFES VARCHAR, "
              + "packageName VARCHAR, "
              + "pricePlay VARCHAR,"
              + "bonusPercent VARCHAR " + ");");
        db.execSQL("CREATE TABLE IF NOT EXISTS credits_info ("
                + "currencyCode VARCHAR PRIMARY KEY NOT NULL, "
                + "credits VARCHAR, "
                + "time VARCHAR"
                + ");");
        
        db.execSQL("CREATE TABLE IF NOT EXISTS destination_rates ("
            + "destination_rates_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "countryISO VARCHAR, "
            + "currencyCode VARCHAR, "
            + "rate_fixed VARCHAR, "
            + "rate_mobile VARCHAR, "
            + "minutes_fixed VARCHAR, "
            + "minutes_mobile VARCHAR "
            + ");");
        
        // Any failure of this ALTER is only logged, so the upgrade still finishes and the file is
        // stamped with version 13.
        try{
          db.execSQL("ALTER TABLE unconsumed_inapp_products ADD "
              + "(consumed INTEGER, verified);");
          
        } catch (SQLiteException sqlExcp) {
          Log.e(TAG, "Error onUpgrade, could not add column to "
              + "unconsumed_inapp_products",
              sqlExcp);
        }
      }
    }

  }

  private DbHelper helper;
  /**
   * Set by open and replaced on every reopen; the close method leaves this reference in place.
   */
  private SQLiteDatabase database;
  private static DbAdapter instance;
  /**
   * Static and shared by every caller: it is true only after a successful open and false after a
   * failed open or a close, and getInstance relies on it to decide whether to reopen.
   */
  private static boolean isReady = false;
  private Context context;
  private static final String TAG = DbAdapter.class
      .getSimpleName();
  private int retryLimit = 30;

  private static final String updateTimeColumns[] = { "update_time", };
  private static final String premiumMinutesColumns[] = { "id",
      "subscriptionId", "subscriptionName", "subscriptionType",
      "pstnTime", "voipTime", "setupFee", "currency", "countryList",
      "productID" };
  private static final String deployedPackageColumns[] = { "id",
      "subscriptionId", "subscriptionName", "deployedTime",
      "subscriptionType", "totalPstnTime", "consumedPstnTime",
      "totalVoipTime", "consumedVoipTime", "countryList", "productID",
      "remainingMinute", "giveaway" };
  /**
   * Projection order differs from the table's column order: for example, cursor index 2 is
   * duration, while the table declares duration sixth. userName is not part of this projection.
   */
  private static final String recentCallsColumns[] = { "_id",
      "contactId", "duration", "name", "mobile_no", "time",
      "call_type" };
  private static final String callatorConnectionColumns[] = { "_id",
      "contactId", "callatorUserId", "number" };
  private static final String favoritesColumns[] = { "_id", "contactId",
      "name", "number" };
  private static final String addressbookColumns[] = { "_id",
      "contactid", "phonenumber" };

  /**
   * Only the first call has any effect; later calls with another context are ignored. The adapter
   * keeps the application context rather than the context it was given.
   */
  public static void initialize(Context appContext) {
    if (instance == null) {
      Log.i(TAG, "Creating static instance of DBAdapter");
      instance = new DbAdapter(appContext.getApplicationContext());
      instance.open();
    }
  }

  /**
   * Falls back to ZalteriaSdk.getContext() when initialize was never called. Reopens when an earlier
   * close() or a failed open left the flag false.
   */
  public static DbAdapter getInstance() {
    if (instance == null) {
      initialize(ZalteriaSdk.getContext());
    }

    if (!isOpen()) {
      instance.open();
    }
    return instance;
  }

  /**
   * getWritableDatabase may create or upgrade the file at this point. Any exception is printed and
   * clears isReady instead of propagating. The method returns this in both cases, so callers must
   * check isOpen to learn whether the database is usable.
   */
  private DbAdapter open() {

    try {
      this.database = this.helper.getWritableDatabase();
      isReady = true;
    } catch (Exception err) {
      err.printStackTrace();
      isReady = false;
    }

    return this;
  }

  public static boolean isOpen() {
    return isReady;
  }

  /**
   * Closes the shared static instance, which is not necessarily the object being finalized.
   */
  @Override
  protected void finalize() throws Throwable {
    super.finalize();
    if (instance != null) {
      instance.close();
    }
  }

  /**
   * helper.close closes the underlying connection. Clearing the static flag then makes the next
   * getInstance call open the file again.
   */
  public void close() {
    helper.close();
    isReady = false;
  }

  /**
   * Looks up var_value by owner and key, for example owner "GLOBAL" and key "username" as
   * SessionStore does. It returns null if owner, key or the database is null, or if no row
   * matches. With duplicate owner/key rows, the first row returned wins, and no ORDER BY fixes
   * which row that is.
   */
  public String getSetting(String owner, String key) {
    String result = null;
    if (owner != null && key != null && this.database != null) {
      String[] returnColumns = { "var_value" };
      String selection = "var_owner=? AND var_key=?";
      String[] selectionArgs = { owner, key };
      Cursor cursor = this.database.query("settings", returnColumns,
          selection, selectionArgs, null, null, null);
      int length = cursor.getCount();
      Log.d(TAG, "Attempting to get setting " + key
          + " for owner " + owner);
      Log.d(TAG, "Got " + length + " results");
      if (length > 0) {
        cursor.moveToFirst();
        result = cursor.getString(0);
      }
      cursor.close();
      // Setting values may hold tokens, so only their presence is logged.
      Log.d(TAG, "Returning value: " + (result == null ? "null" : "[redacted]"));
    }
    return result;
  }

}
