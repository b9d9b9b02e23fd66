/*
 * Handles a broadcast by asking the Connector singleton to stop its service, but only if it
 * reports a connection; otherwise the broadcast just logs the connection state.
 */
package com.zalteria.sdk.android.internal.service.xmpp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zalteria.sdk.android.internal.main.Connector;

/**
 * StopXMPPBroadcastReceiver
 */
public class StopXMPPBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = StopXMPPBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.d(TAG, "onReceive: " + Connector.getInstance().isConnected());
        if (Connector.getInstance().isConnected()) {
            Connector.getInstance().stopService();
        }
    }

}
