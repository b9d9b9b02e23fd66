package com.zalteria.sdk.android.internal.main;

import android.database.Cursor;
import android.text.TextUtils;

import com.zalteria.sdk.android.CallLogEntry;
import com.zalteria.sdk.android.ContactEntry;
import com.zalteria.sdk.android.ConversationStore;
import com.zalteria.sdk.android.ErrorCodes;
import com.zalteria.sdk.android.ZKTelephony;
import com.zalteria.sdk.android.internal.api.PhoneNumberHelper;
import com.zalteria.sdk.android.internal.main.chat.CallLogTable;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's call log: one call_logs row per run of like calls (CallLogTable) and one
 * call_sub_logs row per call (CallSubLogTable, written by CallLogTable.saveCallLog).
 */
public class CallLogManager implements ConversationStore {

    private static CallLogManager instance;

    private CallLogManager() {
    }

    public static synchronized CallLogManager getInstance() {
        if (instance == null) {
            instance = new CallLogManager();
        }
        return instance;
    }

    /**
     * Logs a call as not yet seen. Returns the stored entry, or null when nothing was logged.
     */
    public CallLogEntry addCallLog(String number, CallLogEntry.CallDirection direction,
            ZKTelephony.NumberType numberType, long time, int callDuration, long contactId,
            long identifierId, long profileId) {
        return addCall(number, direction, numberType, time, callDuration, contactId,
                identifierId, profileId, false);
    }

    /**
     * Logs a call. With seen true a missed call does not count as unseen (used for calls older
     * than the install). The display name is the first device contact with this number, else the
     * number. Returns the stored entry, whose rowId holds its call_logs row id, or null when
     * the number is empty or the write failed.
     */
    public CallLogEntry addCall(String number, CallLogEntry.CallDirection direction,
            ZKTelephony.NumberType numberType, long time, int callDuration, long contactId,
            long identifierId, long profileId, boolean seen) {
        if (TextUtils.isEmpty(number)) {
            return null;
        }

        String name = number;
        List<ContactEntry> contacts = ContactRegistry.getInstance().findByNumber(number);
        if (contacts.size() > 0 && !TextUtils.isEmpty(contacts.get(0).getLabel())) {
            name = contacts.get(0).getLabel();
        }
        // CallLogTable compares addresses when folding calls, so the address is never null.
        String address = PhoneNumberHelper.formatNumber(number);
        if (address == null) {
            address = number;
        }

        CallLogEntry entry = new CallLogEntry();
        entry.setContactId(contactId);
        entry.setIdentifierId(identifierId);
        entry.setDirection(direction);
        entry.setNumberType(numberType);
        entry.setName(name);
        entry.setNumber(number);
        entry.setAddress(address);
        entry.setCallTime(time);
        entry.setCallDuration(callDuration);
        entry.setProfileId(profileId);

        long rowId = CallLogTable.getInstance().saveCallLog(entry, seen);
        if (rowId < 0) {
            return null;
        }
        entry.setRowId(rowId);
        return entry;
    }

    public CallLogEntry readCallLog(Cursor cursor) {
        return CallLogTable.getInstance().readCallLog(cursor);
    }

    /**
     * Rows that still have unseen missed calls, newest first.
     */
    public ArrayList<CallLogEntry> getMissedCalls() {
        return CallLogTable.getInstance().getUnseenMissedCalls();
    }

    /**
     * Deletes the call_logs row with this id and its sub-logs.
     */
    @Override
    public void deleteById(long id) {
        CallLogEntry entry = new CallLogEntry();
        entry.setRowId(id);
        CallLogTable.getInstance().deleteCallLog(entry);
    }

    @Override
    public ArrayList<CallLogEntry> getAll() {
        ArrayList<CallLogEntry> ret = new ArrayList<CallLogEntry>();
        Cursor cursor = CallLogTable.getInstance().queryCallLogs(-1);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ret.add(readCallLog(cursor));
            }
            cursor.close();
        }
        return ret;
    }

    /**
     * Newest first; a negative count means no limit.
     */
    @Override
    public Cursor getCursor(int count) {
        return CallLogTable.getInstance().queryCallLogs(count);
    }

    /**
     * The number of unseen missed calls.
     */
    @Override
    public int getUnseenMissedCount() {
        return CallLogTable.getInstance().getUnseenMissedCount();
    }

    /**
     * Logs a call as not yet seen: time is the call time and callDuration the call length.
     */
    @Override
    public void insert(String number, CallLogEntry.CallDirection direction,
            ZKTelephony.NumberType type, long time, int callDuration,
            ConversationStoreListener listener) {
        CallLogEntry entry = null;
        int error = ErrorCodes.EB_INVALID_PARAMETER;
        if (!TextUtils.isEmpty(number)) {
            entry = addCallLog(number, direction, type, time, callDuration, 0L, -1L, -1L);
            error = ErrorCodes.EB_INTERNAL_ERROR;
        }

        if (listener != null) {
            if (entry != null) {
                listener.onSuccess(entry);
            } else {
                listener.onError(error, ErrorCodes.describeError(error));
            }
        }
    }

    /**
     * Stores an entry built by the caller; on success its rowId is set to the row id.
     */
    @Override
    public void save(CallLogEntry entry) {
        long rowId = CallLogTable.getInstance().saveCallLog(entry, false);
        if (rowId >= 0) {
            entry.setRowId(rowId);
        }
    }

    @Override
    public CallLogEntry toEntry(Cursor cursor) {
        return readCallLog(cursor);
    }
}
