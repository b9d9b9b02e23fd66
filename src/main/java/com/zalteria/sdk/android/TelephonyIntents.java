/*
 * Reads telephony fields out of an Intent by fixed extra keys. Every getter tolerates a null
 * intent and a missing extra, returning Unknown, UNKNOWN or false, so callers never receive null.
 */
package com.zalteria.sdk.android;

import android.content.Intent;

/**
 * This utility class lets you extract the telephony data passed in a {@link Intent}.
 */
public class TelephonyIntents {
    public static ZKTelephony.TelephonyEventType getEventType(Intent intent) {
        if(intent == null) {
            return ZKTelephony.TelephonyEventType.Unknown;
        }
        // getParcelableExtra gives null when the "eventType" key is absent, and that case is
        // mapped to Unknown just like a null intent.
        ZKTelephony.TelephonyEventType eventType = intent.getParcelableExtra("eventType");
        if(eventType == null) {
            eventType = ZKTelephony.TelephonyEventType.Unknown;
        }
        return eventType;
    }
    
    public static ZKTelephony.MediaState getMediaState(Intent intent) {
        if(intent == null) {
            return ZKTelephony.MediaState.UNKNOWN;
        }
        // A missing "mediaState" extra gives the same UNKNOWN result as a null intent.
        ZKTelephony.MediaState mediaState = intent.getParcelableExtra("mediaState");
        if(mediaState == null) {
            return ZKTelephony.MediaState.UNKNOWN;
        }
        return mediaState;
    }
    
    /**
     * Both a null intent and an absent key yield false, so false cannot tell "not set" apart from
     * an explicit false, and the same holds for the two methods below.
     */
    public static boolean isUserNotRegistered(Intent intent) {
        return (intent != null) ? intent.getBooleanExtra("isUserNotReg", false) : false;
    }

    public static boolean isUserDeclined(Intent intent) {
        return (intent != null) ? intent.getBooleanExtra("isUserDecline", false) : false;
    }

    public static boolean isUserNotAnswered(Intent intent) {
        return (intent != null) ? intent.getBooleanExtra("isUserNotAnswer", false) : false;
    }
}
