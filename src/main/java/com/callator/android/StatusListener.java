package com.callator.android;

/**
 * Told when a purchase has gone through.
 */
public interface StatusListener {
    void onSuccess();
}
