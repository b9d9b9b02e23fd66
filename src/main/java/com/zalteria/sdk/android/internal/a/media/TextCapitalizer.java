package com.zalteria.sdk.android.internal.a.media;

import android.text.TextUtils;

/**
 * Text casing helper for labels built from enum values, e.g. "image" gives "Image".
 */
public final class TextCapitalizer {

    private TextCapitalizer() {
    }

    /**
     * Upper-cases the first character and leaves the rest as is. Null and empty text are returned
     * unchanged.
     */
    public static String capitalizeFirst(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }
}
