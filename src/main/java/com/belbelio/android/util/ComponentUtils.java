package com.belbelio.android.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

/**
 * Schedules a broadcast receiver of this app to be woken once by the AlarmManager. Scheduling the
 * same receiver again replaces its pending alarm, so at most one alarm per receiver is waiting.
 */
public class ComponentUtils {

    /**
     * Delay schedule uses, in seconds; the same as CreditFragment's retry after a failed purchase
     * verification.
     */
    private static final long DEFAULT_DELAY_SEC = 180L;

    /**
     * Wakes the receiver once, DEFAULT_DELAY_SEC seconds from now.
     */
    public static void schedule(Context context, Class<?> receiver) {
        scheduleComponent(context, receiver, DEFAULT_DELAY_SEC);
    }

    /**
     * Wakes the receiver once, delaySec seconds from now, on the elapsed-time clock (inexact, so
     * the system may batch it with other alarms).
     */
    public static void scheduleComponent(Context context, Class<?> receiver, long delaySec) {
        Context appContext = context.getApplicationContext();
        Intent intent = new Intent(appContext, receiver);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, 0, intent, flags);
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delaySec * 1000L,
                pendingIntent);
    }
}
