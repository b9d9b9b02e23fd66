/*
 * Declares storage for CallLogEntry records: getCursor and toEntry let callers page rows and turn
 * each into an entry, and insert reports its outcome through ConversationStoreListener, with the
 * entry on success or a code and message on error.
 */
package com.zalteria.sdk.android;

import android.database.Cursor;

import java.util.ArrayList;

public interface ConversationStore {
    public static interface ConversationStoreListener {
        public void onError(int code, String message);

        public void onSuccess(CallLogEntry entry);
    }

    public void deleteById(long id);

    public ArrayList<CallLogEntry> getAll();

    public Cursor getCursor(int count);

    public int getUnseenMissedCount();

    public void insert(String number, CallLogEntry.CallDirection direction, ZKTelephony.NumberType type, long time, int callDuration, ConversationStoreListener listener);

    public void save(CallLogEntry entry);

    public CallLogEntry toEntry(Cursor cursor);
}
