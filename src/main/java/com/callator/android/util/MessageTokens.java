package com.callator.android.util;

/**
 * Place holders in message texts, replaced by the contact's name and number.
 */
public class MessageTokens {
    public static final String NAME_TOKEN = "##name##";
    public static final String NUMBER_TOKEN = "##number##";
}
