/*
 * Handles GCM registration broadcasts that are not Batch pushes: a new registration ID goes to
 * AppEvents.validateInput and an unregistration calls AppEvents.resetState. Batch pushes are
 * skipped entirely.
 */
package com.belbelio.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.batch.android.Batch;
import com.belbelio.android.util.AppEvents;

/**
 * Broadcast receiver for GCM registration events.
 */
public class ZalteriaGCMReceiver extends BroadcastReceiver {

    private static final String TAG = ZalteriaGCMReceiver.class.getSimpleName();

    private void handleRegistration(Context context, Intent intent) {
        String registration = intent.getStringExtra("registration_id");
        // registration_id takes precedence; unregistered is checked only when no ID is present.
        if (registration != null) {
            AppEvents.validateInput(registration);
        } else if (intent.getStringExtra("unregistered") != null) {
            AppEvents.resetState();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Batch.Push.isBatchPush(intent)) {
            // we do nothing
        } else {
            if (intent.getStringExtra("mp_message") != null) {
                // we do nothing
            }
            // Only the registration action reaches handleRegistration; other actions do nothing.
            if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
                handleRegistration(context, intent);
            }
        }
    }
}
