package com.zalteria.sdk.android.calllog;

/**
 * One missed call reported by the server: name holds the caller number (with a leading "+"),
 * timestamp the call time in milliseconds and number the called profile number.
 */
public class MissedCallEntry {
    public String name;
    public long timestamp;
    public String number;

    public MissedCallEntry(String name, long timestamp, String number) {
        this.name = name;
        this.timestamp = timestamp;
        this.number = number;
    }
}
