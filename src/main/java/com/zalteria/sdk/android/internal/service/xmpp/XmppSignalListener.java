/*
 * Turns native calling signals into SDK actions. On construction it registers itself with the
 * JNIBridge singleton. After that, an "invite" signal initializes telephony and a "cancel" signal
 * passes the number to the CallCancelListener. Session and readiness checks both read the
 * Connector's IM connection state, and pingServer asks the bridge to ping.
 */
package com.zalteria.sdk.android.internal.service.xmpp;

import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.internal.main.Connector;
import com.zalteria.sdk.android.internal.main.JNIBridge;

/**
 * XmppSignalListener
 */
public class XmppSignalListener implements JNIBridge.CallingSignalListener, CallSignalHandler {

    private static final String TAG = XmppSignalListener.class.getSimpleName();
    /** Call cancel callback. */
    private CallCancelListener callback;

    /**
     * Constructor
     */
    public XmppSignalListener(CallCancelListener callback) {
        this.callback = callback;

        final JNIBridge engine = JNIBridge.getBridge();
        engine.setCallingSignalListener(this);
    }
    @Override
    public void onStart() {

    }

    @Override
    public void onCallingSignal(String signal, String number) {
        // With a null callback every signal is ignored, invites included.
        if (null != callback) {
            if ("invite".equals(signal))  {
                ZalteriaSdk.getTelephony().initialize(ZalteriaSdk.getContext());
            }
            else if ("cancel".equals(signal)) {
                callback.onCancel(number);
            }
        }
    }

    @Override
    public void onStop() {

    }

    @Override
    public boolean isSessionActive() {
        return Connector.getInstance().isIMConnected();
    }

    @Override
    public boolean isReady() {
        return Connector.getInstance().isIMConnected();
    }

    @Override
    public boolean pingServer() {
        JNIBridge engine = JNIBridge.getBridge();

        // A bridge return code of 0 counts as success, and any other code yields false.
        return engine.sendPingToServer() == 0;
    }
}
