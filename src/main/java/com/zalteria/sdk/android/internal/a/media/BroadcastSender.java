package com.zalteria.sdk.android.internal.a.media;

import android.content.Intent;
import android.os.Parcelable;

import com.zalteria.sdk.android.ZKBroadcast;
import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.internal.api.BroadcastDispatcher;

/**
 * Sends the SDK's app-wide broadcasts (action com.zalteria.sdk.android.action.BROADCAST) that
 * carry one text value, read by receivers from the "param_broadcast_payload" extra.
 */
public final class BroadcastSender {

    public static final String EXTRA_PAYLOAD = "param_broadcast_payload";

    private BroadcastSender() {
    }

    public static void sendBroadcast(ZKBroadcast.ZKBroadcastType type, String payload) {
        Intent intent = new Intent();
        intent.setAction("com.zalteria.sdk.android.action.BROADCAST");
        intent.putExtra("broadcastType", (Parcelable) type);
        intent.putExtra(EXTRA_PAYLOAD, payload);
        BroadcastDispatcher.sendAppBroadcast(ZalteriaSdk.getContext(), intent);
    }
}
