/*
 * Exercises the call log store from getCallLogService(): inserting calls, counting unseen missed
 * calls, reading rows through a cursor, folding repeated missed calls on one profile into one row,
 * refusing a call without a number, and updating a version 9 database file. Counts are first taken
 * as a baseline and the test's rows are deleted at the end, so the checks hold whatever other
 * tests left in the log.
 */
package com.zalteria.sdk.android.internal.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belbelio.ui.AppProcess;
import com.zalteria.sdk.android.CallLogEntry;
import com.zalteria.sdk.android.CallLogEntry.CallDirection;
import com.zalteria.sdk.android.ConversationStore;
import com.zalteria.sdk.android.ErrorCodes;
import com.zalteria.sdk.android.ZKTelephony.NumberType;
import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.internal.main.chat.AddressBookTable;
import com.zalteria.sdk.android.internal.main.chat.CallLogTable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** The call log store behind getCallLogService(). */
public class CallLogManagerTest extends AppProcess {

    private CallLogManager log;
    /**
     * These fields are set by the listener. JUnit makes a new test instance for each test, so
     * every test starts with null and 0.
     */
    private CallLogEntry added;
    private int error;

    /**
     * The test expects insert to report through this listener before it returns, which is why
     * added is read on the very next line.
     */
    private final ConversationStore.ConversationStoreListener listener = new ConversationStore.ConversationStoreListener() {
        public void onError(int code, String message) {
            error = code;
        }

        public void onSuccess(CallLogEntry entry) {
            added = entry;
        }
    };

    @Before
    public void setUp() {
        log = ZalteriaSdk.getCallLogService();
    }

    /**
     * Scans the whole missed-call list for the given row id.
     */
    private boolean isMissedRow(long rowId) {
        for (CallLogEntry e : log.getMissedCalls()) {
            if (e.getRowId() == rowId) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void callsAreLoggedCountedAndDeleted() {
        int unseen = log.getUnseenMissedCount();
        long now = System.currentTimeMillis();
        log.insert("+46701112233", CallDirection.MISSED, NumberType.MOBILE, now, 0, listener);
        CallLogEntry missed = added;
        log.insert("+46701112244", CallDirection.OUTGOING, NumberType.FREE, now + 1000, 65, listener);
        CallLogEntry outgoing = added;
        // Only the missed call raises the unseen count; the outgoing call does not.
        assertEquals(unseen + 1, log.getUnseenMissedCount());
        assertTrue(isMissedRow(missed.getRowId()));

        // The first row is expected to be the outgoing call, which is 1000 ms newer than the
        // missed one, so the newest row comes first.
        Cursor cursor = log.getCursor(1);
        assertTrue(cursor.moveToFirst());
        CallLogEntry newest = log.toEntry(cursor);
        cursor.close();
        assertEquals(outgoing.getRowId(), newest.getRowId());
        assertEquals("+46701112244", newest.getNumber());
        assertEquals(CallDirection.OUTGOING, newest.getDirection());
        assertEquals(65, newest.getCallDuration());

        log.deleteById(missed.getRowId());
        log.deleteById(outgoing.getRowId());
        // Deleting both rows brings the unseen count back to the baseline.
        assertEquals(unseen, log.getUnseenMissedCount());
        assertTrue(!isMissedRow(missed.getRowId()));
    }

    @Test
    public void missedCallsOnOneProfileFoldIntoOneRow() {
        int unseen = log.getUnseenMissedCount();
        long now = System.currentTimeMillis();
        CallLogEntry first = log.addCallLog("+46701112255", CallDirection.MISSED, NumberType.MOBILE, now, 0, 0L, -1L, 42L);
        // Both calls share the number, the direction and the last argument 42, and are 5 ms apart.
        // The second call returns the first call's row, and that row counts both calls, so unseen
        // rises by 2 and the repeat count is 2.
        CallLogEntry second = log.addCallLog("+46701112255", CallDirection.MISSED, NumberType.MOBILE, now + 5, 0, 0L, -1L, 42L);
        assertEquals(first.getRowId(), second.getRowId());
        assertEquals(unseen + 2, log.getUnseenMissedCount());
        Cursor cursor = log.getCursor(1);
        assertTrue(cursor.moveToFirst());
        assertEquals(2, log.toEntry(cursor).getRepeatCount());
        cursor.close();
        log.deleteById(first.getRowId());
        // Deleting the one folded row removes both unseen calls with it.
        assertEquals(unseen, log.getUnseenMissedCount());
    }

    @Test
    public void callWithoutNumberIsNotLogged() {
        int rows = log.getAll().size();
        log.insert("", CallDirection.MISSED, NumberType.MOBILE, System.currentTimeMillis(), 0, listener);
        // An empty number fails with EB_INVALID_PARAMETER through onError, and no row is added.
        assertNull(added);
        assertEquals(ErrorCodes.EB_INVALID_PARAMETER, error);
        assertEquals(rows, log.getAll().size());
    }

    /** An update from a version 9 database keeps each logged call as its one sub-call. */
    @Test
    public void updateFromAnOldDatabaseKeepsEachCallAsItsSubCall() {
        Context app = RuntimeEnvironment.getApplication();
        // The open database is closed before its file is deleted and rebuilt in the old layout.
        DatabaseManager2.getInstance().getDatabase().close();
        File file = app.getDatabasePath("sdk_data.db");
        SQLiteDatabase.deleteDatabase(file);
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // the call log before the steps that added its last two columns
        old.execSQL(CallLogTable.createTableSql().replace(", num_unseen_missed_call INTEGER, profile_id INTEGER", ""));
        old.execSQL(AddressBookTable.createTableSql());
        // The first row in a fresh table gets row id 1, which is the call_log_id the sub-call must
        // point to.
        old.execSQL("INSERT INTO call_logs (type, value, timestamp, last_duration) VALUES (2, '+46701112266', 1000, 42)");
        // This marks the file as version 9, the version the update under test starts from.
        old.setVersion(9);
        old.close();
        // Clearing the held instance makes initialize open the rebuilt file instead of reusing the
        // closed database.
        ReflectionHelpers.setStaticField(DatabaseManager2.class, "instance", null);
        DatabaseManager2.initialize(app);

        // Exactly one sub-call is expected, linked to row 1. It copies the old row's number, its
        // timestamp and its last_duration of 42 as the duration.
        Cursor sub = DatabaseManager2.getInstance().query("call_sub_logs",
                new String[] {"call_log_id", "phone_number", "timestamp", "duration"}, null, null, null, null, null);
        assertTrue(sub.moveToFirst());
        assertEquals(1, sub.getLong(0));
        assertEquals("+46701112266", sub.getString(1));
        assertEquals(1000, sub.getLong(2));
        assertEquals(42, sub.getInt(3));
        assertEquals(1, sub.getCount());
        sub.close();
    }
}
