package com.callator.android.broadcast;

/**
 * Told by SMSReceiver that a validation code was read from an SMS (it is in SMSReceiver.parsedCode).
 */
public interface SmsCallback {

    void onSmsReceived();

    default void onCodeReceived() {
        onSmsReceived();
    }
}
