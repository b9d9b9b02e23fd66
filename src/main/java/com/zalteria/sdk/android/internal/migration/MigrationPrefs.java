/*
 * Keeps migration progress in a private SharedPreferences file: an int for the completed step and
 * a boolean migrated flag. The flag is held in memory after its first read or write, while the
 * step is read from storage on every call. Setting migrated to true removes the step and other
 * progress keys in the same commit. Every public method except getInstance is synchronized on the
 * instance.
 */
package com.zalteria.sdk.android.internal.migration;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.zalteria.sdk.android.ZalteriaSdk;

/**
 * Singleton created at class load, so ZalteriaSdk.getContext() must be ready when the class is first
 * used.
 */
public class MigrationPrefs {
    private static MigrationPrefs instance = new MigrationPrefs();
    private SharedPreferences prefs;
    private boolean migrated;
    private boolean initialized;

    private MigrationPrefs() {
        Context context = ZalteriaSdk.getContext();
        String name = "zkmigration_pref";
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static MigrationPrefs getInstance() {
        return instance;
    }

    /**
     * Removes the step and three other progress keys; of these, only completed_step is written in
     * this class.
     */
    private void clearMigrationKeys(Editor editor) {
        String key = "completed_step";
        editor.remove(key);
        key = "isInCleaned";
        editor.remove(key);
        key = "isOutCleaned";
        editor.remove(key);
        key = "hasImCopied";
        editor.remove(key);
    }

    public synchronized void setCompletedStep(int step) {
        String key = "completed_step";
        Editor editor = prefs.edit();
        editor.putInt(key, step);
        // commit writes synchronously, so the step is stored before the caller continues.
        editor.commit();
    }

    public synchronized void setMigrated(boolean migrated) {
        String key = "has_migrated";
        Editor editor = prefs.edit();
        editor.putBoolean(key, migrated);
        if (migrated) {
            clearMigrationKeys(editor);
        }
        editor.commit();
        // The in-memory value is updated whatever commit returned.
        this.migrated = migrated;
        initialized = true;
    }

    public synchronized boolean isMigrated() {
        // Reads storage once, defaulting to false, then serves the cached value.
        if (!initialized) {
            String key = "has_migrated";
            boolean defValue = false;
            migrated = prefs.getBoolean(key, defValue);
            initialized = true;
        }
        return migrated;
    }

    public synchronized int getCompletedStep() {
        String key = "completed_step";
        int defValue = 0;
        return prefs.getInt(key, defValue);
    }

}
