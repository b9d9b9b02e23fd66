package com.zalteria.sdk.android.internal.a.media;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the time stamps the REST server sends, e.g. "2017-03-01T10:15:30+0200",
 * "2017-03-01T10:15:30Z", "2017-03-01T10:15:30.250+02:00" or "2017-03-01 10:15:30" (UTC), and
 * plain epoch milliseconds.
 */
public final class DateParser {

    private static final String[] ZONED_PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss.SSSZ"
    };

    private static final String[] UTC_PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"
    };

    private DateParser() {
    }

    /**
     * Returns epoch milliseconds. Text that matches none of the forms gives the current time, so a
     * freshly reported event is never dated 1970.
     */
    public static long parseDate(String date) {
        if (TextUtils.isEmpty(date)) {
            return System.currentTimeMillis();
        }
        String text = date.trim();
        if (text.matches("\\d{10,}")) {
            return Long.parseLong(text);
        }

        // "Z" and "+hh:mm" offsets become "+0000" and "+hhmm", the form pattern letter Z reads.
        String zoned = text;
        if (zoned.endsWith("Z")) {
            zoned = zoned.substring(0, zoned.length() - 1) + "+0000";
        } else if (zoned.matches(".*[+-]\\d{2}:\\d{2}$")) {
            int colon = zoned.length() - 3;
            zoned = zoned.substring(0, colon) + zoned.substring(colon + 1);
        }
        for (String pattern : ZONED_PATTERNS) {
            Long parsed = parse(pattern, zoned, null);
            if (parsed != null) {
                return parsed;
            }
        }
        for (String pattern : UTC_PATTERNS) {
            Long parsed = parse(pattern, text, TimeZone.getTimeZone("UTC"));
            if (parsed != null) {
                return parsed;
            }
        }
        return System.currentTimeMillis();
    }

    private static Long parse(String pattern, String text, TimeZone zone) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setLenient(false);
        if (zone != null) {
            format.setTimeZone(zone);
        }
        try {
            return format.parse(text).getTime();
        } catch (ParseException e) {
            return null;
        }
    }
}
