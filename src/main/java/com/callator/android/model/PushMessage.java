/*
 * Holds a push message's type and payload, which are fixed once built. A null for either is stored
 * as "", so the getters and toString never show null.
 */
package com.callator.android.model;

/**
 * A push message: its type (e.g. "CUSTOM_MSG") and payload text.
 */
public class PushMessage {
    private final String type;
    private final String payload;

    public PushMessage(String type, String payload) {
        this.type = type == null ? "" : type;
        this.payload = payload == null ? "" : payload;
    }

    public String getType() {
        return type;
    }

    public String getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        return "PushMessage { type=" + type + " payload=" + payload + " }";
    }
}
