/*
 * Forwards each GCM push message, with its sender and data bundle, to the SDK's
 * PushMessageHandler.
 */
package com.belbelio.android;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.zalteria.sdk.android.PushMessageHandler;

public class FCMListenerService extends GcmListenerService {

    private static final String TAG = FCMListenerService.class.getSimpleName();

    @Override
    public void onMessageReceived(String from, Bundle data) {
        PushMessageHandler.getInstance().onMessageReceived(this, from, data);
    }
}
