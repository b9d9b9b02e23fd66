package se.nordevo.keysip.app;

import se.nordevo.keymessages.Message;
import se.nordevo.keysip.KeysipException;
import se.nordevo.keysip.SrtpKeyCallback;

/**
 * @brief The top class in the Java library, if you use the event interface.
 * 
 * There can only be one instance of this class per application.
 */
public class SipEventApp {

    static {
	// Runs once when the class loads. The native methods below stay unresolved without it, and a
	// missing library fails class initialization.
	System.loadLibrary("jeventsip");
    }

    @SuppressWarnings("unused")
    private long native_obj = 0;
    private AudioDeviceEvent audio_dev_eventhandler = null;
    private SrtpKeyCallback srtpCallback = null;

    /**
     * @brief Constructor SipEventApp
     */
    public SipEventApp() throws KeysipException {
        super();

        // Only allow one instance
        if (this.native_obj != 0) {
            throw new KeysipException(-1, "Multiple instances of SipEventApp aren't allowed");
        }

        this.createNativeObject();

        return;
    }

    /**
     * Both are synchronized on this instance, the same monitor sendCommand holds, so create, send
     * and destroy cannot interleave across threads.
     */
    private synchronized native void createNativeObject(); // Needs to reachable from JNI
    private synchronized native void destroyNativeObject(); // Needs to be reachable from JNI
    private native void nativeSendCommand(String input, int session); // Needs to be reachable from JNI
    private native void nativesetIncomingVideoSurface(int session, Object surface); // Needs to be reachable from JNI
    private native void nativesetPreviewVideoSurface(int session, Object surface); // Needs to be reachable from JNI	

    /**
     * @brief Deinitialize this instance
     * 
     * Sends an APP_STOP command and destroys the native object.
     */
    public void deinitialize() {
	try {
	    // APP_STOP must go out while the native object still exists. Failures are ignored so that
	    // destruction always follows.
	    this.sendCommand(new Message("KEYSIP", "APP_STOP", ""));
	}
	catch (Exception e) {
	    // Ignore
	}
	this.destroyNativeObject();
    }

    /** 
     * @brief Receive a single event
     * 
     * @param timeout Time to wait for a single event
     * @return The received event as a Message class instance
     */
    public native Message receiveEvent(int timeout);

    /**
     * @brief Send command to the native layer without any flags, such as in-call-
     * messages
     * 
     * @param msg Message to send
     */
    public synchronized void sendCommand(Message msg) {
	// A null message is dropped before any native call. receiveEvent is not synchronized, so a
	// thread waiting there does not block sending.
	if (msg != null) {
	    // Runs before every send, so repeated calls must leave an existing native object usable.
	    this.createNativeObject();
	    // Flags value 0 means a plain command.
	    this.nativeSendCommand(msg.toJson(), 0);
	}
    }

    /**
     * @brief Send command to the native layer with supplied flags, such as in-call 
     * messages
     * 
     * @param msg Message to send
     * @param flags Flags for the command
     */
    public synchronized void sendCommand(Message msg, int flags) {
	if (msg != null) {
	    this.createNativeObject();
	    this.nativeSendCommand(msg.toJson(), flags);
	}
    }

    /**
     * 
     * @brief Set the handler for audio device events, such as ringer 
     * mode and media volume.
     * 
     * @param handler 
     */
    public void setAudioDevEventHandler(AudioDeviceEvent handler) {
	this.audio_dev_eventhandler = handler;
    }

    /**
     * @brief Set the incoming video surface which the library should use - 
     * Android-specific
     *
     * @param index 0, 1, 2, etc depending on which line the window should
     * be idle/in session = 0, 1, 2, etc
     * @param surface Surface object
     */
    public void setIncomingVideoSurface(int index, Object surface) {
	this.createNativeObject(); // In case called before any create
	// The index is passed through as the native session argument.
	this.nativesetIncomingVideoSurface(index, surface);
    }

    /**
     * @brief Set the capture video surface which the library should use - 
     * Android-specific
     *
     * @param index 0, 1, 2, etc depending on which line the window should
     * be idle/in session = 0, 1, 2, etc
     * @param surface Surface object
     */	
    public void setPreviewVideoSurface(int index, Object surface) {
	this.createNativeObject(); // In case called before any create
	this.nativesetPreviewVideoSurface(index, surface);
    }
	
    /**
     * @brief Set the callback object that will be used for signaling an SRTP 
     * key in the SDP content
     *
     * @param cb Callback object that extends SrtpKeyCallback.
     */	
    public void setSrtpKeyCallback(SrtpKeyCallback cb) {
	this.srtpCallback = cb;
    }
	
}
