package com.zalteria.sdk.android.internal.main.data.source.model;

/**
 * Plain data holder. All fields are public and default to zero or null.
 */
public class CallRecord {
    public int count;
    public String number;
    public String name;
    public int type;
    public int state;
    public int duration;
}
