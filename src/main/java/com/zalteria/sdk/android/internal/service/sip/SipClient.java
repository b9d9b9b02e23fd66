/*
 * Wraps the key-SIP event application. Constructing a client installs the static message listener
 * and, on the first construction in the process, starts a background thread that forwards each
 * KEYSIP-type event to the listener installed last. Commands go out through dispatchCommand.
 */
package com.zalteria.sdk.android.internal.service.sip;

import se.nordevo.keymessages.Message;
import se.nordevo.keysip.KeysipException;
import se.nordevo.keysip.app.SipEventApp;

public class SipClient extends SipEventApp {

    public interface MessageListener {
        void onMessage(Message msg);
    }

    private static volatile MessageListener messageListener;
    private static volatile EventReader eventReader;
    private static final String TAG = "[SIP] -" + SipClient.class.getSimpleName();

    public SipClient(MessageListener listener) throws KeysipException {

        messageListener = listener;
        // Only the first instance starts the reader, which keeps polling through that instance's
        // nextEvent; later instances only replace the static listener.
        if (null == eventReader) {
            eventReader = new EventReader("SIP Event reader");
            eventReader.start();
        }
    }

    private class EventReader extends Thread {
        public EventReader(String name) {
            super(name);
        }

        @Override
        public void run() {
            while (true) {
                // Waits up to 3600000 ms (one hour) per call. A null result or any other message
                // type is dropped, and the loop never exits.
                Message msg = nextEvent(3600000);
                if (msg != null && "KEYSIP".equals(msg.getType())) {

                    // The volatile field is read once, so the null check and the call use the same
                    // listener even if a new client replaces it meanwhile.
                    MessageListener listener = messageListener;
                    if (null != listener) {
                        listener.onMessage(msg);
                    }
                }
            }
        }
    }

    public enum SipEventType {

        CALL_STATE,
        ACCOUNT_STATE,
        CALL_DTMF,
        CONF_EVENT,
        MESSAGE_RECEIVED,
        ERR_EXCEPTION,
        VIDEO,
        APP_STARTED,
        APP_STOPPED,
        CALL_STATISTICS,
        CODEC_PRIO,
        AUDIO_MUTE,
        AUDIO_LEVEL,
        MODE,
        QOE,
        ERR_COMMAND_FAILED,
        ERR_BAD_COMMAND,
        INCOMING_CALL_REJECTED
    }


    public Message nextEvent(int timeoutMs) {
        return receiveEvent(timeoutMs);
    }

    public void dispatchCommand(Message msg) {
        try {
            sendCommand(msg);
        } catch (KeysipException e) {
            e.printStackTrace();
        }
    }
}
