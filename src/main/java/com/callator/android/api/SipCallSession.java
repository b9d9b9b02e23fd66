/*
 * Holds one call's id, invite state, last SIP status code, media status, remote contact and
 * direction, and passes them through a Parcel. The state constants are ordered, so
 * isBeforeConfirmed can test a range. setState changes the state and the status code together, and
 * the copy constructor gives a separate snapshot of the fields.
 */
package com.callator.android.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A snapshot of one call. The call state is the SIP invite state: 0 null, 1 calling, 2 incoming,
 * 3 early, 4 connecting, 5 confirmed, 6 disconnected. The media status: 0 none, 1 active,
 * 2 local hold, 3 remote hold, 4 error.
 */
public class SipCallSession implements Parcelable {
    public static final int STATE_NULL = 0;
    public static final int STATE_CALLING = 1;
    public static final int STATE_INCOMING = 2;
    public static final int STATE_EARLY = 3;
    public static final int STATE_CONNECTING = 4;
    public static final int STATE_CONFIRMED = 5;
    public static final int STATE_DISCONNECTED = 6;

    public static final int MEDIA_NONE = 0;
    public static final int MEDIA_ACTIVE = 1;
    public static final int MEDIA_LOCAL_HOLD = 2;
    public static final int MEDIA_REMOTE_HOLD = 3;
    public static final int MEDIA_ERROR = 4;

    /**
     * The fields are package-private; outside the package they are read through the getters and
     * changed only by setState and setMediaStatus.
     */
    int callId;
    int callState;
    int lastStatusCode;
    int mediaStatus;
    String remoteContact;
    boolean incoming;

    public SipCallSession(int callId, String remoteContact, boolean incoming) {
        this.callId = callId;
        this.remoteContact = remoteContact;
        this.incoming = incoming;
        // A new call starts as INCOMING (2) when incoming and as CALLING (1) otherwise; its status
        // code and media status start at 0.
        this.callState = incoming ? STATE_INCOMING : STATE_CALLING;
    }

    public SipCallSession(SipCallSession other) {
        callId = other.callId;
        callState = other.callState;
        lastStatusCode = other.lastStatusCode;
        mediaStatus = other.mediaStatus;
        remoteContact = other.remoteContact;
        incoming = other.incoming;
    }

    /**
     * Reads in the exact order writeToParcel writes: four ints, then the contact string, then the
     * direction as an int.
     */
    protected SipCallSession(Parcel in) {
        callId = in.readInt();
        callState = in.readInt();
        lastStatusCode = in.readInt();
        mediaStatus = in.readInt();
        remoteContact = in.readString();
        incoming = in.readInt() != 0;
    }

    public int getCallId() {
        return callId;
    }

    public int getCallState() {
        return callState;
    }

    public int getLastStatusCode() {
        return lastStatusCode;
    }

    public int getMediaStatus() {
        return mediaStatus;
    }

    /**
     * The other party as a SIP URI, e.g. "sip:004912345@domain".
     */
    public String getRemoteContact() {
        return remoteContact;
    }

    public boolean isIncoming() {
        return incoming;
    }

    /**
     * Moves the call to a new invite state, with the SIP status code that caused it.
     */
    public void setState(int callState, int statusCode) {
        // The status code is stored even when the state stays the same.
        this.callState = callState;
        this.lastStatusCode = statusCode;
    }

    public void setMediaStatus(int mediaStatus) {
        this.mediaStatus = mediaStatus;
    }

    /**
     * True for states 1 to 5; NULL (0) and DISCONNECTED (6) count as inactive.
     */
    public boolean isActive() {
        return callState != STATE_NULL && callState != STATE_DISCONNECTED;
    }

    public boolean isAfterEnded() {
        return callState == STATE_DISCONNECTED;
    }

    /**
     * True for states 1 to 4 (CALLING, INCOMING, EARLY and CONNECTING); for example, CONFIRMED (5)
     * gives false.
     */
    public boolean isBeforeConfirmed() {
        return callState >= STATE_CALLING && callState < STATE_CONFIRMED;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(callId);
        dest.writeInt(callState);
        dest.writeInt(lastStatusCode);
        dest.writeInt(mediaStatus);
        dest.writeString(remoteContact);
        // The boolean is written as 1 or 0 and read back as true when non-zero.
        dest.writeInt(incoming ? 1 : 0);
    }

    public static final Creator<SipCallSession> CREATOR = new Creator<SipCallSession>() {
        @Override
        public SipCallSession createFromParcel(Parcel in) {
            return new SipCallSession(in);
        }

        @Override
        public SipCallSession[] newArray(int size) {
            return new SipCallSession[size];
        }
    };
}
