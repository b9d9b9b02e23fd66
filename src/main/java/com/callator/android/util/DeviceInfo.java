package com.callator.android.util;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Reads facts about the device.
 */
public class DeviceInfo {

    /**
     * The line 1 number the SIM reports, or null when it reports none or the app may not read it.
     */
    public static String getPhoneNumber(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String number = tm == null ? null : tm.getLine1Number();
            return (number == null || number.length() == 0) ? null : number;
        } catch (SecurityException e) {
            return null;
        }
    }
}
