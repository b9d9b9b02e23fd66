/*
 * Stand-in for com.google.android.gms.gcm.GcmListenerService from Google Play services
 * (play-services-gcm), which no registry serves. Only the members the project uses: a service that
 * hands each received push (the GCM receive action) to onMessageReceived.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    /** The action a received push message is delivered with. */
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    /**
     * Called for each received message. from is the sender id or topic; data holds the message's
     * key/value pairs.
     */
    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_RECEIVE.equals(intent.getAction())) {
            Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
            String from = data.getString("from");
            data.remove("from");
            onMessageReceived(from, data);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
