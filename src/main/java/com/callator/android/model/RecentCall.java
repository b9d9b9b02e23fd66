package com.callator.android.model;

/**
 * A row of the old database's recent_calls table. callType is the ordinal of CallDirection.
 */
public class RecentCall {
    public long id;
    public long contactId;
    public String name;
    public String number;
    public long time;
    public int callType;
    public long duration;
}
