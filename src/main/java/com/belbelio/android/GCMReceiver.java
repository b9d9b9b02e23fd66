package com.belbelio.android;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.zalteria.sdk.android.PushMessageHandler;

/**
 * Passes received GCM messages on to the SDK.
 */
public class GCMReceiver extends GcmListenerService {
    @Override
    public void onMessageReceived(String from, Bundle data) {
        // Forwards each message unchanged to the SDK, the same way FCMListenerService does.
        PushMessageHandler.getInstance().onMessageReceived(this, from, data);
    }
}
