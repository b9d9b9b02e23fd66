/*
 * Declares call control (dialling, answering, declining, hanging up, hold, mute, speaker and DTMF)
 * plus receiver registration and initialize and release against a Context, together with the enums
 * that describe calls. MediaState, QualityOfExperience and TelephonyEventType are Parcelable and
 * cross Parcels as their ordinals. NumberType maps integer codes and decides whether a number is
 * chargeable, and CallType is what MessagingService.StatsCallback reports for a rated number.
 */
package com.zalteria.sdk.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

public interface ZKTelephony {
    public void hangUp();

    public void initialize(Context context);

    public void release(Context context);

    public void registerReceiver(Context context, BroadcastReceiver receiver);

    public void sendDtmfTone(char tone);

    public void setMicrophoneMuted(boolean muted);

    public void dial(String number, boolean isPstn);

    public void setOnHold(boolean hold);

    public void setSpeakerphone(boolean on);

    public void answer();

    public void decline();

    static enum MediaState implements Parcelable {
        UNKNOWN, INACTIVE, ACTIVE, LOCAL_HOLD, REMOTE_HOLD, MEDIA_SURFACE_CHANGE;

        /**
         * The constant order is the wire format, so reordering changes what parcels written
         * earlier decode to, and an index outside 0..5 throws ArrayIndexOutOfBoundsException.
         */
        public static final Creator<MediaState> CREATOR = new Creator<MediaState>() {

            @Override
            public MediaState createFromParcel(Parcel source) {
                int index = source.readInt();
                MediaState type = values()[index];
                return type;
            }

            @Override
            public MediaState[] newArray(int size) {
                return new MediaState[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(ordinal());
        }
    }

    static enum NumberType {
        UNKNOWN(0),
        FREE(1),
        MOBILE(2),
        LANDLINE(3);

        private final int code;

        private NumberType(int code) {
            this.code = code;
        }

        /**
         * Same hard-coded switch shape as CallLogEntry.CallDirection.fromCode: 3 gives LANDLINE,
         * and any unmatched code, 0 included, gives UNKNOWN.
         */
        public static NumberType fromCode(int code) {
            switch (code) {
                case 1:
                    return FREE;
                case 2:
                    return MOBILE;
                case 3:
                    return LANDLINE;
                default:
                    break;
            }

            return UNKNOWN;
        }

        public int getCode() {
            return code;
        }

        /**
         * Every type except FREE counts as chargeable, UNKNOWN included: fromCode(9) gives UNKNOWN
         * with code 0, which differs from FREE's 1, so the result is true.
         */
        public boolean isChargeable() {
            return code != FREE.getCode();
        }
    }

    /**
     * Carries no codes and no parcel support; it reaches callers as a plain argument of
     * MessagingService.StatsCallback.onSuccess.
     */
    static enum CallType {
        UNKNOWN,
        MOBILE,
        LANDLINE;
    }

    static enum QualityOfExperience implements Parcelable {
        UNKNOWN, RED, ORANGE, GREEN;

        /**
         * The ordinal order is the wire format; values 0..3 are valid, and any other int throws
         * ArrayIndexOutOfBoundsException.
         */
        public static final Creator<QualityOfExperience> CREATOR = new Creator<QualityOfExperience>() {

            @Override
            public QualityOfExperience createFromParcel(Parcel source) {
                // Read back the ordinal exactly as writeToParcel stores it
                int index = source.readInt();
                QualityOfExperience type = values()[index];
                return type;
            }

            @Override
            public QualityOfExperience[] newArray(int size) {
                return new QualityOfExperience[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(ordinal());
        }
    }

    /**
     * Constants are listed in ordinal order, which is what writeToParcel sends, so new events
     * belong at the end to keep older parcels decoding the same.
     */
    static enum TelephonyEventType implements Parcelable {
        Unknown,
        StartCalling,
        StartRinging,
        InCall,
        CallEnded,
        UserIsBusy,
        MissedCal,
        CallQuality,
        TelephonyError,
        CallStatistics,
        PaymentRequired,
        NoMicroPhoneAccess,
        VideoOrientationChange;

        public static final Creator<TelephonyEventType> CREATOR = new Creator<TelephonyEventType>() {

            @Override
            public TelephonyEventType createFromParcel(Parcel source) {
                // Valid indexes run from 0 to 12; any other value throws
                // ArrayIndexOutOfBoundsException.
                int index = source.readInt();
                TelephonyEventType type = values()[index];
                return type;
            }

            @Override
            public TelephonyEventType[] newArray(int size) {
                return new TelephonyEventType[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(ordinal());
        }
    }
}
