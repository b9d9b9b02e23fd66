/*
 * Schedules and cancels two AlarmManager alarms: a repeating watchdog that sends a cmdWatchDog
 * command to ZalteriaService, and a one-shot broadcast to StopXMPPBroadcastReceiver. Each cancel
 * rebuilds an intent equal to the one used to schedule, so the system matches the PendingIntent
 * and removes the alarm. AppStorage sets the stop alarm when the app enters the background and
 * cancels it when the app returns.
 */
package com.zalteria.sdk.android.internal.main;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.zalteria.sdk.android.internal.service.ZalteriaService;
import com.zalteria.sdk.android.internal.service.xmpp.StopXMPPBroadcastReceiver;

public class AlarmScheduler {

    private static final String TAG = AlarmScheduler.class.getSimpleName();

    /**
     * Kept only in memory, so it is false again in a new process and the first scheduleWatchdog
     * there re-registers the alarm.
     */
    private static boolean watchdogScheduled = false;

    public static boolean scheduleWatchdog(final Context context) {
        return scheduleWatchdog(context, 180000L);
    }

    public static boolean scheduleWatchdog(final Context context, long watchdogInterval) {
        if(context != null) {
            // While the flag is set, calls return at once, so a new interval has no effect until
            // cancelWatchdog clears the flag.
            if(watchdogScheduled) {
                return true;
            }
            final Intent intent = new Intent(context, ZalteriaService.class);
            intent.setAction("com.zalteria.sdk.android.service.WATCHDOG");
            intent.setPackage(context.getPackageName());
            intent.putExtra("paramCommand", "cmdWatchDog");
            final PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
            // With the default 180000 ms, the first fire is three minutes after now on the elapsed
            // clock, then about every three minutes; the system may batch inexact alarms.
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, (SystemClock.elapsedRealtime() + watchdogInterval), watchdogInterval, pendingIntent);
            watchdogScheduled = true;
            return true;
        }
        return false;
    }

    public static boolean cancelWatchdog(final Context context) {
        if(context == null) {
            return false;
        }
        final Intent intent = new Intent(context, ZalteriaService.class);
        intent.setAction("com.zalteria.sdk.android.service.WATCHDOG");
        intent.setPackage(context.getPackageName());
        intent.putExtra("paramCommand", "cmdWatchDog");
        final PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        watchdogScheduled = false;
        return true;
    }


    public static boolean scheduleStopXmpp(final Context context, long delayMillis) {
        if(context == null) {
            return false;
        }

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, StopXMPPBroadcastReceiver.class), 0);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancelling first makes each call restart the delay, leaving one alarm due delayMillis
        // after the latest call.
        alarmManager.cancel(pendingIntent);


        // From API 23 the alarm is exact and can fire in Doze; older versions use the wall clock,
        // so a change to the system time shifts it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, (SystemClock.elapsedRealtime() + delayMillis), pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, (System.currentTimeMillis() + delayMillis), pendingIntent);
        }

        return true;
    }

    public static boolean cancelStopXmpp(final Context context) {
        if(context != null) {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, StopXMPPBroadcastReceiver.class), 0);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
            return true;
        }
        return false;
    }
}
