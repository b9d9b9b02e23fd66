/*
 * Defines the CallStatistics constants that CallStatisticsReader maps to Intent extras. Each
 * constant is made Parcelable by writing only its ordinal.
 */
package com.zalteria.sdk.android.internal.innerapi;

import android.os.Parcel;
import android.os.Parcelable;

public interface IATelephony {

    /**
     * Parcels hold only the ordinal, for example RTT as 5. Reordering or inserting constants
     * therefore changes how already-written values are read back.
     */
    public static enum CallStatistics implements Parcelable {

        USED_MODE, WANTED_MODE,
        CONNECT_DURATION, TOTAL_DURATION, PACKETS, RTT, JITTER, BYTES, LOSS;

        public static final Creator<CallStatistics> CREATOR = new Creator<CallStatistics>() {
            @Override
            public CallStatistics createFromParcel(Parcel in) {
                // An int outside 0 to 8 throws ArrayIndexOutOfBoundsException, because it indexes
                // values() directly.
                return CallStatistics.values()[in.readInt()];
            }

            @Override
            public CallStatistics[] newArray(int size) {
                return new CallStatistics[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeInt(this.ordinal());
        }
    }
}
