package com.zalteria.sdk.android.internal.service.sip.state;

/**
 * Media states.
 */
public enum MediaState {
    /**
     * Media inactive.
     */
    MEDIA_INACTIVE,
    /**
     * Media active.
     */
    MEDIA_ACTIVE,
    /**
     * Media hold by local.
     */
    MEDIA_LOCAL_HOLD,
    /**
     * Media hold by remote.
     */
    MEDIA_REMOTE_HOLD;

    /**
     * Constructor
     */
    MediaState() {

    }
}
