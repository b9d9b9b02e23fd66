package com.zalteria.sdk.android;

import android.content.Context;
import android.os.Bundle;

/**
 * Entry point for push messages the app's GCM/FCM listeners receive. The data bundle is handed to
 * the SDK's internal push handler on the caller's thread.
 */
public class PushMessageHandler {
    private static PushMessageHandler instance;

    private PushMessageHandler() {
    }

    public static synchronized PushMessageHandler getInstance() {
        if (instance == null) {
            instance = new PushMessageHandler();
        }
        return instance;
    }

    /**
     * from is the sender of the message; data is the push bundle (pushType, originatingNumber,
     * terminatingNumber, messageType, callerName, networkCode, networkId, message, ...).
     */
    public void onMessageReceived(Context context, String from, Bundle data) {
        com.zalteria.sdk.android.internal.main.gcm.PushMessageHandler.getInstance()
                .onPushReceived(context, data, from);
    }
}
