package com.callator.android.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.callator.android.broadcast.InAppBillingSync;

/**
 * The alarm that wakes InAppBillingSync to hand pending purchases to the server.
 */
public class AlarmScheduler {
    static final long INTERVAL = AlarmManager.INTERVAL_HOUR;

    private static PendingIntent pendingIntent(Context context, Class<?> receiver) {
        Intent intent = new Intent(context, receiver);
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Cancels the alarm of a receiver.
     */
    public static void cancel(Context context, Class<?> receiver) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarms.cancel(pendingIntent(context, receiver));
    }

    /**
     * Wakes InAppBillingSync in an hour, and every hour after that until it cancels the alarm.
     */
    public static void scheduleNext(Context context) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarms.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + INTERVAL,
                INTERVAL, pendingIntent(context, InAppBillingSync.class));
    }
}
