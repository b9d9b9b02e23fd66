package com.zalteria.sdk.android.internal.main.chat;

import com.zalteria.sdk.android.internal.innerapi.ChatEntry;

/**
 * Adds a recordId beside the values passed to ChatEntry; it is fixed at construction.
 */
public class RecordWithId extends ChatEntry {

    private long recordId;

    public RecordWithId(long recordId, long dbId, long cd, long md, String id, String description,
            boolean isActive) {
        super(dbId, cd, md, id, description, isActive);
        this.recordId = recordId;
    }

    public long getRecordId() {
        return recordId;
    }

}
