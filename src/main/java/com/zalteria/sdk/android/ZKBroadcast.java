/*
 * Tags broadcast intents with a ZKBroadcastType and reads that tag back.
 */
package com.zalteria.sdk.android;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public class ZKBroadcast {
    /**
     * Never returns null: a null intent and an intent without a ZKBroadcastType extra under
     * "broadcastType" both yield Unknown.
     */
    public static ZKBroadcastType getBroadcastType(Intent intent) {
        if (intent == null) {
            return ZKBroadcastType.Unknown;
        }

        ZKBroadcastType type = intent.getParcelableExtra("broadcastType");
        return type != null ? type : ZKBroadcastType.Unknown;
    }

    public static enum ZKBroadcastType implements Parcelable {
        Unknown,
        IncomingCall,
        MissedCall,
        CustomizedPushMessage,
        IMBadgesChanged,
        SMSBadgesChanged,
        VoiceMailBadgesChanged,
        AwardDetailUpdated,
        AwardReceived,
        ContactJoined,
        CustomSystemMessage,
        BalanceUpdated;

        public static final Creator<ZKBroadcastType> CREATOR = new Creator<ZKBroadcastType>() {
            public ZKBroadcastType createFromParcel(Parcel in) {
                // Reads the ordinal written by writeToParcel, so reordering or inserting constants
                // changes what existing parcels decode to, and an out-of-range int throws
                // ArrayIndexOutOfBoundsException.
                return ZKBroadcastType.values()[in.readInt()];
            }

            public ZKBroadcastType[] newArray(int n) {
                return new ZKBroadcastType[n];
            }
        };

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(ordinal());
        }

    }
}
