package com.callator.android.service;

/**
 * A screen whose chat controls depend on the IM connection. ServiceHub calls onConnectionLost and
 * onConnectionRestored; by default they disable and enable the controls.
 */
public interface EnablementListener {

    default void enableControls() {
    }

    default void disableControls() {
    }

    default void onConnectionLost() {
        disableControls();
    }

    default void onConnectionRestored() {
        enableControls();
    }
}
