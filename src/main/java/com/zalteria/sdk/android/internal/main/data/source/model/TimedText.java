package com.zalteria.sdk.android.internal.main.data.source.model;

/**
 * A piece of text paired with a timestamp. Both fields are public and mutable.
 */
public class TimedText {
    public long timestamp;
    public String text;

    public TimedText() {}

    public TimedText(long timestamp, String text) {
        this.timestamp = timestamp;
        this.text = text;
    }
}
