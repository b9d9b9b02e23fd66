/*
 * Sends app analytics events to Flurry through static methods that share one stored token. init
 * must run first: it rejects a null or empty token, stores it, turns off location reporting and
 * SDK logging, and starts the agent. Until then isInitialized is false and every session and log
 * call returns without doing anything. Each log method builds a fresh string map, mostly leaving
 * out empty values, and sends it under a fixed event name.
 */
package com.belbelio.android.util;

import android.content.Context;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsTracker {

    private final static String tag = AnalyticsTracker.class.getSimpleName();

    /**
     * Set only by init, and its being non-null is what isInitialized tests; it is also the key
     * passed to onStartSession.
     */
    private static String token;

    public static void startSession(Context theContext) {
        if (isInitialized()) {
            if (token != null) {
                FlurryAgent.onStartSession(theContext, token);
            }
        }
    }
    
    /**
     * The parameter shadows the static field, so the assignment below names the class to store it.
     * Calling init again replaces the token and calls FlurryAgent.init again.
     */
    public static void init(Context ctx, String token) {
        if (TextUtils.isEmpty(token)) {
            throw new RuntimeException("Token could not be null or empty.");
        }
        
        AnalyticsTracker.token = token;
        FlurryAgent.setReportLocation(false);
        FlurryAgent.setLogEnabled(false);          
        FlurryAgent.init(ctx, token);
    }

    /**
     * Logs APP_ACTIVITY even when action is null or empty, in which case the event carries an
     * empty map.
     */
    public static void logActivity(String action) {
        if (isInitialized()) {
            Map<String, String> metrics = new HashMap<String, String>();
            if (!TextUtils.isEmpty(action)) {
                metrics.put("action", action);
            }
            
            FlurryAgent.logEvent("APP_ACTIVITY", metrics);
        }
    }

    public static void logPurchase(String product, String operation) {
        if (isInitialized()) {
            Map<String, String> metrics = new HashMap<String, String>();
            if (!TextUtils.isEmpty(product)) {
                metrics.put("product", product);
            }
            if (!TextUtils.isEmpty(operation)) {
                metrics.put("operation", operation);
            }
            
            FlurryAgent.logEvent("PURCHASE", metrics);
        }
    }

    /**
     * outBound true is reported as type PSTN and false as VOIP; direction is always Out, and
     * startedFrom is added only when non-empty.
     */
    public static void logCallAttempt(boolean outBound, String startedFrom) {
        if (isInitialized()) {
            String type = outBound ? "PSTN" : "VOIP";
            String direction = "Out";
            
            Map<String, String> metrics = new HashMap<String, String>();
            metrics.put("type", type);
            metrics.put("direction", direction);
            if (!TextUtils.isEmpty(startedFrom)) {
                metrics.put("startedFrom", startedFrom);
            }
            
            FlurryAgent.logEvent("CALL_ATTEMPT", metrics);
        }
    }
    
    private static boolean isInitialized() {
        return token != null;
    }

    /**
     * Ends the Flurry session for the given context; unlike startSession it passes no token.
     */
    public static void endSession(Context theContext) {  
        if (isInitialized()) {
            if (token != null) {
                FlurryAgent.onEndSession(theContext);
            }
        }
    }
    
    public static void logSignUp(String state) {
        if (isInitialized()) {
            Map<String, String> metrics = new HashMap<String, String>();
            if (!TextUtils.isEmpty(state)) {
                metrics.put("state", state);
            }
            
            FlurryAgent.logEvent("REG_SIGN_UP", metrics);
        }
    }

    public static void logEmpty(String name) {
    }
    
    /**
     * Unlike the other log methods, media is put even when how is null or empty.
     */
    public static void logInvite(String how) {
        if (isInitialized()) {
            Map<String, String> metrics = new HashMap<String, String>();
            metrics.put("media", how);
            
            FlurryAgent.logEvent("INVITE", metrics);
        }
    }

    public static void logMessaging(String action) {
        if (isInitialized()) {
            Map<String, String> metrics = new HashMap<String, String>();
            if (!TextUtils.isEmpty(action)) {
                metrics.put("action", action);
            }
            
            FlurryAgent.logEvent("MESSAGING_ACTIVITY", metrics);
        }
    }

    public static void logRate(String action) {
        if (isInitialized()) {
            Map<String, String> metrics = new HashMap<String, String>();
            if (!TextUtils.isEmpty(action)) {
                metrics.put("action", action);
            }
            
            FlurryAgent.logEvent("RATE_ACTIVITY", metrics);
        }
    }
}
