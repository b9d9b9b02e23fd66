package com.callator.android.api;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The interface of the SIP service the call screens bind to. The service runs in the app's own
 * process, so the binder the screens get is the service's Stub itself.
 */
public interface ISipService extends IInterface {

    /**
     * The calls the service knows of, ended ones included.
     */
    SipCallSession[] getCalls() throws RemoteException;

    MediaState getCurrentMediaState() throws RemoteException;

    /**
     * Dials a number. A "**2" prefix sends the call through the PSTN, "**5" makes a free call
     * between app users.
     */
    void makeCall(String callee, Bundle options) throws RemoteException;

    /**
     * Ends or declines a call with a SIP status code; returns 0, or -1 for an unknown call.
     */
    int hangup(int callId, int statusCode) throws RemoteException;

    int answer(int callId, int statusCode) throws RemoteException;

    /**
     * Sends the DTMF tone of an Android key code (KEYCODE_0..9, STAR, POUND); returns 0, or -1
     * when the key has no tone or the call is unknown.
     */
    int sendDtmf(int callId, int keyCode) throws RemoteException;

    void setEchoCancellation(boolean on) throws RemoteException;

    void setMicrophoneMute(boolean on) throws RemoteException;

    void setSpeakerphoneOn(boolean on) throws RemoteException;

    /**
     * The service's side of the interface.
     */
    public abstract static class Stub extends Binder implements ISipService {
        static final String DESCRIPTOR = "com.callator.android.api.ISipService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The service behind a binder got from bindService, or null when the binder is not one.
         */
        public static ISipService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof ISipService ? (ISipService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
