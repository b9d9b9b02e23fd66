/*
 * Opens a per-name SQLite file for instant messaging that holds the _conversations, _messages and
 * _settings tables. The caller supplies the file name, so one helper class can serve several
 * separate stores. Both onCreate and onUpgrade produce the same three tables at version 2. Each
 * path first discards a _messages table in the older layout, dropping its rows, while IF NOT
 * EXISTS keeps existing conversations and settings.
 */
package com.zalteria.sdk.android.internal.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalteria.sdk.android.internal.api.DebugLog;

/**
 * Database helper for the IM store.
 */
public class ImDbHelper extends SQLiteOpenHelper {
  private static final String TAG = ImDbHelper.class
      .getSimpleName();
  /**
   * Passed to SQLiteOpenHelper as the target version; a file stored at 1 triggers onUpgrade with
   * oldVersion 1.
   */
  private static int CURRENT_DATABASE_VERSION = 2;


  public ImDbHelper(Context context, String dbName) {
    super(context, dbName, null, CURRENT_DATABASE_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {

    // Basic check for message table structure
    boolean createNewMessageDBVersion = false;
    // The probe asks for at most one row and only inspects the column names. If _messages does not
    // exist, query throws SQLiteException, and the catch treats that as "nothing to drop".
    // getColumnIndex returns -1 when no column named ID exists.
    try {
      Cursor newDbColCheck =
          db.query("_messages", null, null, null, null,
              null, null, "1");
      int idColIndex = newDbColCheck.getColumnIndex("ID");
      newDbColCheck.close();
      if (idColIndex != -1) {
        // if ID column exists, and that usually is an old db version
        createNewMessageDBVersion = true;
        DebugLog.logDebug(TAG, "The IM database version is 1.");
      }
    } catch (SQLiteException sqle) {
      createNewMessageDBVersion = false;
    }

    // database version 1
    if (createNewMessageDBVersion) {
      db.execSQL("drop table if exists _messages;");

    }

    // database version 2
    db.execSQL("CREATE TABLE IF NOT EXISTS _conversations( "
        + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
        + "conv_obj_id VCHAR, "
        + "conv_id VCHAR, "
        + "conv_state INTEGER, "
        + "conv_name VCHAR, "
        + "cached_name VCHAR, "
        + "conv_type INTEGER, "
        + "sender VCHAR, "
        + "timestamps INTEGER, "
        + "last_msg VCHAR, "
        + "badge INTEGER, "
        + "hidden_list VCHAR,"
        + " last_parse_ts INTEGER"
        + ")");
    db.execSQL("CREATE TABLE IF NOT EXISTS _messages( "
        + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
        + "_uuid VARCHAR, "
        + "_conversation_object_id VARCHAR, "
        + "_object_id VARCHAR, "
        + "_body VARCHAR, "
        + "_timeStamp VARCHAR, "
        + "_from VARCHAR, "
        + "_createdAt VARCHAR, "
        + "_state INTEGER )");
    db.execSQL("CREATE TABLE IF NOT EXISTS _settings( "
        + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
        + "_key VARCHAR, " + "_value VARCHAR )");

  }

  /**
   * Only the step from 1 to 2 exists. It drops _messages unconditionally, so every stored message
   * is lost, and then recreates all three tables; _conversations and _settings survive if they
   * were already present.
   */
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion,
      int newVersion) {
    if (oldVersion < 2) {
      db.execSQL("drop table if exists _messages;");

      db.execSQL("CREATE TABLE IF NOT EXISTS _messages( "
          + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
          + "_uuid VARCHAR, "
          + "_conversation_object_id VARCHAR, "
          + "_object_id VARCHAR, "
          + "_body VARCHAR, "
          + "_timeStamp VARCHAR, "
          + "_from VARCHAR, "
          + "_createdAt VARCHAR, " + "_state INTEGER )");
      db.execSQL("CREATE TABLE IF NOT EXISTS _conversations( "
          + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
          + "conv_obj_id VCHAR, "
          + "conv_id VCHAR, "
          + "conv_state INTEGER, "
          + "conv_name VCHAR, "
          + "cached_name VCHAR, "
          + "conv_type INTEGER, "
          + "sender VCHAR, "
          + "timestamps INTEGER, "
          + "last_msg VCHAR, "
          + "badge INTEGER, "
          + "hidden_list VCHAR,"
          + " last_parse_ts INTEGER"
          + ")");
      db.execSQL("CREATE TABLE IF NOT EXISTS _settings( "
          + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
          + "_key VARCHAR, " + "_value VARCHAR )");
    }
  }
}
