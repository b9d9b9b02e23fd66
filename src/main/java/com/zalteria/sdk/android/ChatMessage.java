package com.zalteria.sdk.android;

import java.io.Serializable;

/**
 * A chat message with its sender, state and timestamp
 *
 */
public interface ChatMessage extends Serializable {
    /**
     * Extends Serializable, so every field an implementation stores must be serializable too.
     */
    Participant getSender();
    ZKMessage.ZKMessageState getState();
    long getTimestamp();
}
