/*
 * Routes the SDK's internal intents. Local receivers registered here and local broadcasts sent
 * here share one fixed action, so they reach each other inside the process. App broadcasts go
 * through the system but are limited to this package. Each method does nothing when its context,
 * receiver or intent is null.
 */
package com.zalteria.sdk.android.internal.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public class BroadcastDispatcher {

    public static void registerLocalReceiver(Context context, BroadcastReceiver receiver) {
        if (context != null && receiver != null) {
            // Switching to the application context keeps the process-wide manager from holding a
            // shorter-lived context.
            context = context.getApplicationContext();
            IntentFilter intentFilter = new IntentFilter("com.zalteria.sdk.android.TELEPHONY");
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilter);
        }
    }

    public static void sendAppBroadcast(Context context, Intent intent) {
        if (context != null && intent != null) {
            // Mutates the caller's intent. Only receivers in this app whose filters list the package
            // name as a category will match it.
            intent.addCategory(context.getPackageName());
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }
    }

    public static void sendLocalBroadcast(Context context, Intent intent) {
        if (context != null && intent != null) {
            // Overwrites any action on the caller's intent, so only receivers added through
            // registerLocalReceiver get it.
            intent.setAction("com.zalteria.sdk.android.TELEPHONY");
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context.getApplicationContext());
            manager.sendBroadcast(intent);
        }
    }

}
