package com.callator.android.util;

import android.content.Context;

import com.belbelio.android.util.Logger;
import com.zalteria.sdk.android.internal.main.Connector;

/**
 * The chat (XMPP) session of the SDK, and the call signals the old version sent over it.
 */
public class SessionManager {
    private static SessionManager instance;

    private final Connection connection = new Connection();

    public static synchronized SessionManager getInstance(Context context) {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    /**
     * The SDK's XMPP connection.
     */
    public static class Connection {

        public boolean isAuthenticated() {
            return Connector.getInstance().isIMConnected();
        }

        public void disconnect() {
            Connector.getInstance().disconnect(false);
        }
    }

    public Connection getClient() {
        return connection;
    }

    public Connection getSession() {
        return connection;
    }

    public Connection getXmppConnection() {
        return connection;
    }

    /*
     * Call signals. With the SDK the callee learns of a call from the SIP server itself (SIP and
     * its push to the callee's device), and the SDK's XMPP client has no call signalling to send;
     * so the old signals are left to the server and nothing goes out here.
     */

    public void sendInvite(String number) {
        Logger.debug("SessionManager", "invite to " + number + " is signalled by the SIP server");
    }

    public void sendAck(String number) {
        Logger.debug("SessionManager", "ack to " + number + " is signalled by the SIP server");
    }

    public void sendBye(String number) {
        Logger.debug("SessionManager", "bye to " + number + " is signalled by the SIP server");
    }

    public void sendCancel(String number) {
        Logger.debug("SessionManager", "cancel to " + number + " is signalled by the SIP server");
    }
}
