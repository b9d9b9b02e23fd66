package com.zalteria.sdk.android.internal.service.xmpp;

/**
 * CallSignalHandler
 */
public interface CallSignalHandler {
    /**
     * Callback for cancelled calls.
     */
    public interface CallCancelListener {
        void onCancel(String number);
    }
    /**
     * Start signalling handler.
     */
    void onStart();
    /**
     * Stop signalling handler.
     */
    void onStop();
    /**
     * Get signalling session active status.
     * @return boolean
     */
    boolean isSessionActive();
    /**
     * Get signalling ready status.
     * @return boolean
     */
    boolean isReady();
    /**
     * Send ping to signalling server.
     */
    boolean pingServer();
}
