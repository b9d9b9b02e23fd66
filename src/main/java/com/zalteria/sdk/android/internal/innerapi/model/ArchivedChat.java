package com.zalteria.sdk.android.internal.innerapi.model;

/**
 * Public mutable fields. The jid is null and the counters are 0 until they are assigned.
 */
public class ArchivedChat {
    public String jid;
    public long timestamp;
    public int unreadCount;
}
