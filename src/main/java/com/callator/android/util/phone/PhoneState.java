package com.callator.android.util.phone;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * The state of the device's own (GSM) telephony.
 */
public class PhoneState {
    private final Context context;

    public PhoneState(Context context) {
        this.context = context;
    }

    /**
     * True while a cellular call rings or is off hook.
     */
    public boolean isInCall() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            return tm != null && tm.getCallState() != TelephonyManager.CALL_STATE_IDLE;
        } catch (SecurityException e) {
            return false;
        }
    }
}
