package com.callator.android.messaging;

/**
 * Told when a load of the conversation list starts and when it ends. Both methods have empty
 * defaults.
 */
public interface MessageEventListener {

    default void onLoadStarted() {
    }

    default void onLoadFinished() {
    }
}
