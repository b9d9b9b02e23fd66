package com.callator.analytics.session;

import android.content.Context;

import com.belbelio.android.util.AnalyticsTracker;

/**
 * The analytics session of a call screen, kept by the app's AnalyticsTracker.
 */
public class SessionTracker {
    private static SessionTracker instance;

    private final Context context;

    private SessionTracker(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized SessionTracker getInstance(Context context) {
        if (instance == null) {
            instance = new SessionTracker(context);
        }
        return instance;
    }

    public static SessionTracker get(Context context) {
        return getInstance(context);
    }

    public void start() {
        AnalyticsTracker.startSession(context);
    }

    public void stop() {
        AnalyticsTracker.endSession(context);
    }

    /**
     * Ends the session and begins a new one.
     */
    public void reset() {
        stop();
        start();
    }
}
