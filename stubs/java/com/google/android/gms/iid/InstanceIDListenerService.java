/*
 * Stand-in for com.google.android.gms.iid.InstanceIDListenerService from Google Play services
 * (play-services-iid), which no registry serves. Only the members the project uses: a service that
 * calls onTokenRefresh when it is started with the Instance ID action.
 */
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {

    /** The action the system starts the service with when tokens must be refreshed. */
    public static final String ACTION = "com.google.android.gms.iid.InstanceID";

    /**
     * Called when the tokens of this app instance must be fetched again. Subclasses override it.
     */
    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION.equals(intent.getAction())) {
            onTokenRefresh();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
