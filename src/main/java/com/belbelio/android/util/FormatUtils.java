/*
 * Formats amounts as locale-aware numbers, with an optional currency code and per-minute suffix.
 * It also schedules a one-off credit balance refresh on a background timer.
 */
package com.belbelio.android.util;

import com.callator.android.R;

import java.text.NumberFormat;
import java.util.Timer;
import java.util.TimerTask;

public class FormatUtils {

    public static String formatAmount(float amount, int fractionDigits, boolean showCurrency, boolean showPerMinutes) {
        // Same as formatAmountWithOptions with showUnlimited set to false.
        return formatAmountWithOptions(amount, fractionDigits, showCurrency, showPerMinutes, false);
    }

    public static String formatAmountWithOptions(float amount, int fractionDigits, boolean showCurrency, boolean showPerMinutes, boolean showUnlimited) {

        String formattedAmount;

        // A negative count becomes 0, so the amount is rounded to a whole number.
        if (fractionDigits < 0) {
            fractionDigits = 0;
        }

        if(showCurrency) {

            NumberFormat formatter = NumberFormat.getInstance();

            String currencyCode = AppUtils.getCurrencyCode();
            // Only the maximum is set, so trailing zeros are dropped. With 2 digits, 3.5f prints
            // "3.5", and 1234.567f prints "1,234.57" in an English locale. A currency code of
            // "usd" then adds " USD".
            formatter.setMaximumFractionDigits(fractionDigits);
            formattedAmount = formatter.format(amount) + " " + currencyCode.toUpperCase();

        } else {

            NumberFormat formatter = NumberFormat.getInstance();
            formatter.setMaximumFractionDigits(fractionDigits);
            formattedAmount = formatter.format(amount);
        }

        if (showPerMinutes) {
            // The suffix string is appended directly, with no separator added here.
            formattedAmount += AppUtils.getAppString(R.string.COMMON_per_minute_suffix);
        }

        return formattedAmount;
    }

    public static void scheduleDelayedRefresh() {

        final Timer timer = new Timer();

        TimerTask delayedRefreshTask = new TimerTask() {

            @Override
            public void run() {

                try {
                    // Runs on the Timer's own background thread, not the UI thread, 3000 ms after
                    // scheduling.
                    AppUtils.refreshCreditBalance();
                } finally {
                    // Cancelling in finally ends the timer thread even when the refresh throws, so
                    // no call leaves a thread behind.
                    timer.cancel();
                }
            }
        };

        final long delayInMillis = 3000;

        timer.schedule(delayedRefreshTask, delayInMillis);
    }

}
