/*
 * Redirects each received intent to PushCallIntentService in this package and starts it through
 * WakefulBroadcastReceiver. That holds a wake lock until the service calls completeWakefulIntent
 * with the same intent. PushMessageHandler's idle alarm targets this receiver.
 */
package com.zalteria.sdk.android.internal.main.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class PushCallBroadcastReceiver extends WakefulBroadcastReceiver {
    private static final String TAG = "[SDK] -" + PushCallBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName componentName = new ComponentName(context.getPackageName(), PushCallIntentService.class.getName());
        startWakefulService(context, (intent.setComponent(componentName)));
    }
}
