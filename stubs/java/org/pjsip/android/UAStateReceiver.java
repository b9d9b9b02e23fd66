package org.pjsip.android;

/**
 * Stand-in for the pjsip Android binding's user-agent state receiver (pjsip's Android bindings are
 * built from source and served by no registry; the SIP stack here is the SDK's). Only the state
 * fields the old screens read and write are kept.
 */
public class UAStateReceiver {
    /**
     * The app was brought to the front for a call and goes back to the background afterwards.
     */
    public static boolean isFromBackground = false;
    /**
     * An incoming call screen is in front.
     */
    public static boolean incomingCallReceived = false;
    /**
     * The number of the incoming call, when known before the SIP contact.
     */
    public static String incomingMobileNumber = null;
    /**
     * Whether the app was in the foreground (1) or background (0) when the call came.
     */
    public static int sForegroundOrBackGround = 0;
}
