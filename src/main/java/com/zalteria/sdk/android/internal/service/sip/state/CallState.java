package com.zalteria.sdk.android.internal.service.sip.state;

/**
 * Call states.
 */

public enum CallState {
    /**
     * No active call
     */
    CALL_STATE_ON_HOOK,
    /**
     * Off hook
     */
    CALL_STATE_OFF_HOOK,
    /**
     * Calling
     */
    CALL_STATE_CALLING,
    /**
     * Declined
     */
    CALL_STATE_DECLINED,
    /**
     * Connected
     */
    CALL_STATE_IN_CALL,
    /**
     * Incoming
     */
    CALL_STATE_INCOMING;

    /**
     * Constructor
     */
    CallState() {

    }
}
