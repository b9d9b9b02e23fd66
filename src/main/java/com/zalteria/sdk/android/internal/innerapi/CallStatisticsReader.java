/*
 * Looks up one call statistic in a broadcast Intent by mapping each CallStatistics constant to a
 * fixed string extra key and returning that extra's value.
 */
package com.zalteria.sdk.android.internal.innerapi;

import android.content.Intent;

public class CallStatisticsReader {

    public static String getStatistic(Intent intent, IATelephony.CallStatistics statistic) {
        // A null intent yields an empty string. An intent without the requested extra yields null,
        // because Intent.getStringExtra returns null for a missing key. A null statistic throws
        // NullPointerException at the switch.
        if (intent == null)
            return "";
        switch (statistic) {
            case USED_MODE:
                return intent.getStringExtra("used_mode");
            case WANTED_MODE:
                return intent.getStringExtra("wanted_mode");
            case CONNECT_DURATION:
                return intent.getStringExtra("connect_duration");
            case TOTAL_DURATION:
                return intent.getStringExtra("total_duration");
            case PACKETS:
                return intent.getStringExtra("packets");
            case RTT:
                return intent.getStringExtra("rtt");
            case JITTER:
                return intent.getStringExtra("jitter");
            case BYTES:
                return intent.getStringExtra("bytes");
            case LOSS:
                return intent.getStringExtra("loss");
            default:
                return "";
        }
    }
}
