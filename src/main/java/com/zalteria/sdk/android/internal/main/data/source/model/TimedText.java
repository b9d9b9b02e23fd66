package com.zalteria.sdk.android.internal.main.data.source.model;

/**
 * A phone number paired with the id of the contact it belongs to. Both fields are public and
 * mutable.
 */
public class TimedText {
    public long contactId;
    public String phoneNumber;

    public TimedText() {}

    public TimedText(long contactId, String phoneNumber) {
        this.contactId = contactId;
        this.phoneNumber = phoneNumber;
    }
}
