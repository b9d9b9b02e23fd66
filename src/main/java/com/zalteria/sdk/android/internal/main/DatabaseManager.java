/*
 * Gives the SDK's databases one base whose methods pass each call straight to the SQLiteDatabase
 * handle a subclass stores in database. Nothing here opens, closes or replaces that handle, so the
 * subclass must set it before any call, or every method throws NullPointerException.
 */
package com.zalteria.sdk.android.internal.main;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Base of the SDK's databases. A subclass opens its file in its constructor and keeps the
 * writable handle in database; the methods here run on that handle.
 */
public abstract class DatabaseManager {

    /**
     * Shared by every method below, none of which adds locking of its own.
     */
    protected SQLiteDatabase database;

    protected DatabaseManager() {
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    /**
     * Returns the same handle as getDatabase; no separate writable handle is opened.
     */
    public SQLiteDatabase getWritableDatabase() {
        return database;
    }

    public int update(String table, ContentValues values, String whereClause,
                      String[] whereArgs) {
        // SQLiteDatabase's count of changed rows; 0 means no row matched.
        return database.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return database.delete(table, whereClause, whereArgs);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        // The new row id, or -1 when SQLiteDatabase fails to insert.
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
        // limit is SQL text, e.g. "10", or "5,10" to skip 5 rows.
        return database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }
}
