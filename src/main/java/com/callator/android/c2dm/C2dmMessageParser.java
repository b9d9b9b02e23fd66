package com.callator.android.c2dm;

import android.content.Context;
import android.content.Intent;

import com.callator.android.model.PushMessage;
import com.zalteria.sdk.android.internal.main.push.GcmRegistrar;

/**
 * Reads push messages, and hands the push registration on to the SDK's GcmRegistrar.
 */
class C2dmMessageParser {
    private final Context context;

    C2dmMessageParser() {
        this(null);
    }

    C2dmMessageParser(Context context) {
        this.context = context;
    }

    /**
     * The message's "type" (or the SDK's "pushType") and its "payload" (or "message").
     */
    PushMessage parse(Intent intent) {
        String type = intent.getStringExtra("type");
        if (type == null) {
            type = intent.getStringExtra("pushType");
        }
        String payload = intent.getStringExtra("payload");
        if (payload == null) {
            payload = intent.getStringExtra("message");
        }
        return new PushMessage(type, payload);
    }

    /**
     * Registers with the push service again and sends the id to the server.
     */
    void process() {
        GcmRegistrar.getInstance().forceRegister();
    }

    /**
     * Finishes a registration still pending with the push service or the server.
     */
    void processPending() {
        GcmRegistrar.getInstance().checkRegistration();
    }
}
