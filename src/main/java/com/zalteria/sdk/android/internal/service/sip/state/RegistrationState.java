package com.zalteria.sdk.android.internal.service.sip.state;

/**
 * Registration states.
 */
public enum RegistrationState {

    /**
     * Not registered
     */
    REG_STATE_NONE,
    /**
     * Registering
     */
    REG_STATE_REGISTERING,
    /**
     * Registered
     */
    REG_STATE_REGISTERED,
    /**
     * Unregistering
     */
    REG_STATE_UNREGISTERING,
    /**
     * Unregistered.
     */
    REG_STATE_UNREGISTERED,
    /**
     * Registration error
     */
    REG_STATE_FAILURE;

    /**
     * Constructor
     */
    RegistrationState() {

    }

}
