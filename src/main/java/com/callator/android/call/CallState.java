package com.callator.android.call;

/**
 * The state of the SIP line as the call screens track it.
 */
public enum CallState {
    UNINITIALIZED, INITIALIZED, REGISTERED, IN_CALL, CALL_DISCONNECTED
}
