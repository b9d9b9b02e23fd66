package com.callator.android.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.callator.android.R;

import java.util.HashSet;
import java.util.Set;

/**
 * The old screens' status notifications. The screen in front sets its action; a notification
 * shown then opens the app with that action, and is posted under an id made from it.
 */
public class NotificationHelper {
    private static String currentAction = "com.callator.android.phone.action.DIALER";
    private static final Set<Integer> posted = new HashSet<Integer>();

    private final Context context;
    private final NotificationManager manager;

    public NotificationHelper(Context context) {
        this.context = context.getApplicationContext();
        this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Makes action the one the next notification opens.
     */
    public void setAction(String action) {
        currentAction = action;
    }

    /**
     * Sets the action and tells the app's own receivers that this screen is now in front.
     */
    public void sendAction(String action) {
        setAction(action);
        context.sendBroadcast(new Intent(action).setPackage(context.getPackageName()));
    }

    /**
     * Removes the notification posted for this action.
     */
    public void cancel(String action) {
        synchronized (posted) {
            posted.remove(action.hashCode());
        }
        manager.cancel(action.hashCode());
    }

    /**
     * Removes every notification posted through this class.
     */
    public void clearNotifications() {
        synchronized (posted) {
            for (Integer id : posted) {
                manager.cancel(id);
            }
            posted.clear();
        }
    }

    public void show(String title, String text) {
        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (open == null) {
            open = new Intent();
        }
        open.setAction(currentAction);
        PendingIntent pending = PendingIntent.getActivity(context, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pending)
                .setAutoCancel(true);
        int id = currentAction.hashCode();
        synchronized (posted) {
            posted.add(id);
        }
        manager.notify(id, builder.build());
    }
}
