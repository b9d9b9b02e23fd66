/*
 * Small static helpers around analytics: the message helpers log MESSAGING_ACTIVITY with a fixed
 * action, and migratedEventTask wraps a REG_SIGN_UP log with state Migrated in a Runnable. Like
 * every AnalyticsTracker call, these log nothing until AnalyticsTracker.init has run.
 */
package com.belbelio.android.util;

import android.text.TextUtils;

import com.zalteria.sdk.android.internal.innerapi.SessionUtils;

public class AppEvents {
    
    private final static String tag = AppEvents.class.getSimpleName();
    
    public static void validateLogin() {
        final String currentAccount = SessionUtils.getAccountId();
        if (TextUtils.isEmpty(currentAccount)) {
        }
    }
    
    public static void validateInput(String how) {
        if (TextUtils.isEmpty(how)) {
        }
    }
    
    public static void switchLogin() {
    }
    
    public static void resetState() {
    }
    
    /**
     * A new Runnable is built on each call and logs only when run, so the caller chooses the
     * thread and the moment.
     */
    public static Runnable migratedEventTask() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                AnalyticsTracker.logSignUp("Migrated");
            }
            
        };
        
        return task;
    }
    
    public static void logMessageSent() {
        AnalyticsTracker.logMessaging("MessageSent");
    }
   
    public static void logAttachmentSent() {
        AnalyticsTracker.logMessaging("AttachmentSent");
    }
}
