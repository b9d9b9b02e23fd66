/*
 * Extends ChatEntry with a separate recordId, taken as the first constructor argument and kept
 * apart from the id passed to the superclass along with the timestamps, title, description and
 * archived flag.
 */
package com.zalteria.sdk.android.internal.main.chat;

import com.zalteria.sdk.android.internal.innerapi.ChatEntry;

public class RecordWithId extends ChatEntry {

    private long recordId;

    public RecordWithId(long recordId, long id, long createdAt, long updatedAt, String title, String description,
            boolean archived) {
        super(id, createdAt, updatedAt, title, description, archived);
        this.recordId = recordId;
    }

    public long getRecordId() {
        return recordId;
    }

}
