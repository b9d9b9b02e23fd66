/*
 * Turns durations and timestamps into display strings with Android's DateUtils, which the class
 * extends so its FORMAT_ flags are used unqualified. formatSmartDate picks fields by comparing
 * calendar year and day with now, while formatRelativeDate uses elapsed-time windows.
 */
package com.belbelio.android.util;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.callator.android.R;

public class TimeFormatter extends DateUtils {
    public static String formatMinutesRatio(float totalSeconds, float unity) {
        int tempMin = 0;
        // The cast truncates toward zero: 150 seconds with unity 60 gives "2" followed by the
        // COMMON_min string.
        tempMin = (int) (totalSeconds / unity);
        return tempMin + " " + AppUtils.getAppString(R.string.COMMON_min);
    }

    public static String formatTimestamp(Context context, long when) {
        return formatSmartDate(context, when, false);
    }

    public static String formatSmartDate(final Context mContext, long when,
        boolean showTime) {
        Time givenTime = new Time();
        givenTime.set(when);

        Time currentTime = new Time();
        currentTime.setToNow();

        int flags = FORMAT_ABBREV_ALL | FORMAT_NO_MIDNIGHT | FORMAT_NO_NOON | FORMAT_CAP_AMPM;
        // If date is not in this year, show date and year
        if (givenTime.year != currentTime.year) {
            flags |= FORMAT_SHOW_YEAR | FORMAT_SHOW_DATE;
        }
        // If date is this year show day and month
        else if (givenTime.yearDay != currentTime.yearDay) {
            flags |= FORMAT_SHOW_DATE;
        } else {
            // If date is today, show only the time
            flags |= FORMAT_SHOW_TIME;
        }
        // showTime adds both date and time on top of whichever branch ran, so a time from today
        // then also shows its date.
        if (showTime) {
            flags |= FORMAT_SHOW_DATE | FORMAT_SHOW_TIME;
        }
        return DateUtils.formatDateTime(mContext, when, flags);

    }

    /**
     * A future time gives a negative difference and so also counts as within six days; the same
     * holds for isWithinYear.
     */
    private static boolean isWithinSixDays(long when) {
        when = System.currentTimeMillis() - when;
        return (when <= (6 * DateUtils.DAY_IN_MILLIS));
    }

    public static String formatRelativeDate(Context context, long when){
        String formatedTime;
        // Windows are checked from narrowest to widest: today by calendar day, then the last six
        // days shown by weekday, then the last 364 days without the year, else a numeric date;
        // every form includes the time.
        if(isToday(when)){
            formatedTime = DateUtils.formatDateTime(context, when, DateUtils.FORMAT_ABBREV_TIME|DateUtils.FORMAT_SHOW_TIME);
        }
        else if(isWithinSixDays(when)){
            formatedTime = DateUtils.formatDateTime(context, when, DateUtils.FORMAT_ABBREV_WEEKDAY|DateUtils.FORMAT_ABBREV_TIME|DateUtils.FORMAT_SHOW_WEEKDAY|DateUtils.FORMAT_SHOW_TIME);
        }
        else if(isWithinYear(when)){
            formatedTime = DateUtils.formatDateTime(context, when, DateUtils.FORMAT_ABBREV_ALL|DateUtils.FORMAT_ABBREV_TIME|DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_NO_YEAR|DateUtils.FORMAT_SHOW_TIME);
        }else{
            formatedTime = DateUtils.formatDateTime(context, when, DateUtils.FORMAT_NUMERIC_DATE|DateUtils.FORMAT_ABBREV_TIME|DateUtils.FORMAT_SHOW_TIME);
        }
        return formatedTime;
    }

    private static boolean isWithinYear(long when) {
        when = System.currentTimeMillis() - when;
        return (when <= (364 * DateUtils.DAY_IN_MILLIS));
    }

}
