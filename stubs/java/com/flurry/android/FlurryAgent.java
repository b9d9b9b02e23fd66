package com.flurry.android;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for Flurry's analytics agent (no registry serves a version with these members;
 * analytics is an outside service, not rebuilt): takes the calls the app makes and sends nothing.
 */
public final class FlurryAgent {

    private FlurryAgent() {
    }

    public static void init(Context context, String apiKey) {
    }

    public static void setReportLocation(boolean reportLocation) {
    }

    public static void setLogEnabled(boolean logEnabled) {
    }

    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }

    public static void logEvent(String eventId) {
    }

    public static void logEvent(String eventId, boolean timed) {
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
    }

    public static void endTimedEvent(String eventId) {
    }

    public static void onEvent(String eventId) {
    }

    public static void initializeAds(Context context) {
    }
}
