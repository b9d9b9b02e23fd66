package com.zalteria.sdk.android.internal.innerapi.model;

/**
 * Public mutable fields. normalizedNumbers is null and id and attemptCount are 0 until they are
 * assigned.
 */
public class ArchivedChat {
    public String normalizedNumbers;
    public long id;
    public int attemptCount;
}
