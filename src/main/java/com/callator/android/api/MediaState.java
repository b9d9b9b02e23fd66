/*
 * Carries four audio flags of a call across a Parcel and compares them by value.
 */
package com.callator.android.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the audio controls of a call can do and how they stand.
 */
public class MediaState implements Parcelable {
    public boolean canMicrophoneMute;
    public boolean isMicrophoneMute;
    public boolean canSpeakerphoneOn;
    public boolean isSpeakerphoneOn;

    public MediaState() {
    }

    /**
     * Reads the flags in the same order writeToParcel writes them, each as an int where non-zero
     * means true; changing one order without the other mixes up the flags.
     */
    protected MediaState(Parcel in) {
        canMicrophoneMute = in.readInt() != 0;
        isMicrophoneMute = in.readInt() != 0;
        canSpeakerphoneOn = in.readInt() != 0;
        isSpeakerphoneOn = in.readInt() != 0;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MediaState)) {
            return false;
        }
        MediaState other = (MediaState) o;
        return canMicrophoneMute == other.canMicrophoneMute && isMicrophoneMute == other.isMicrophoneMute
                && canSpeakerphoneOn == other.canSpeakerphoneOn && isSpeakerphoneOn == other.isSpeakerphoneOn;
    }

    @Override
    public int hashCode() {
        // Packs the four flags into bits 3 to 0, so equal states give equal hashes; for example,
        // canMicrophoneMute and isSpeakerphoneOn alone give 8 | 1 = 9.
        return (canMicrophoneMute ? 8 : 0) | (isMicrophoneMute ? 4 : 0) | (canSpeakerphoneOn ? 2 : 0)
                | (isSpeakerphoneOn ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(canMicrophoneMute ? 1 : 0);
        dest.writeInt(isMicrophoneMute ? 1 : 0);
        dest.writeInt(canSpeakerphoneOn ? 1 : 0);
        dest.writeInt(isSpeakerphoneOn ? 1 : 0);
    }

    /**
     * Used by Parcel to rebuild MediaState objects through the Parcel constructor.
     */
    public static final Creator<MediaState> CREATOR = new Creator<MediaState>() {
        @Override
        public MediaState createFromParcel(Parcel in) {
            return new MediaState(in);
        }

        @Override
        public MediaState[] newArray(int size) {
            return new MediaState[size];
        }
    };
}
