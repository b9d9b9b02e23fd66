package com.zalteria.sdk.android.internal.a.media;

import android.text.TextUtils;

/**
 * Number helpers for jids and numbers that arrive from the native layer without a leading '+'.
 */
public final class PhoneNumbers {

    private PhoneNumbers() {
    }

    /**
     * "123" gives "+123"; a number that already starts with '+' is returned as is. Null and empty
     * text are returned unchanged.
     */
    public static String addPlusPrefix(String number) {
        if (TextUtils.isEmpty(number) || number.startsWith("+")) {
            return number;
        }
        return "+" + number;
    }
}
