package com.belbelio.android;

/**
 * Clears the message notifications when a conversation is opened. The notifications themselves
 * are posted and cancelled by NotificationHelper.
 */
public class AppNotificationManager {
    private static AppNotificationManager instance;

    private AppNotificationManager() {
    }

    public static AppNotificationManager getInstance() {
        if (instance == null) {
            instance = new AppNotificationManager();
        }
        return instance;
    }

    /**
     * Removes the message summary and the counted push notifications; call, missed-call and
     * reward notifications stay.
     */
    public void clearNotifications() {
        NotificationHelper.getInstance().cancelAll();
    }
}
