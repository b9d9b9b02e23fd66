/*
 * Keeps the time of the last missed call in one lazily created, process-wide instance, and reports
 * suppression for 5 seconds after it.
 */
package com.zalteria.sdk.android.internal.main.alert.sender;

import android.os.SystemClock;

public class MissedCallGuard {
    private static final String TAG = MissedCallGuard.class.getSimpleName();

    private static MissedCallGuard instance;
    private String number;
    private long lastMissedTime = 0;

    private MissedCallGuard() {}

    public static MissedCallGuard getInstance() {
        if (instance == null) {
            instance = new MissedCallGuard();
        }
        return instance;
    }

    public void markMissedCall(String number) {
        // A null or empty number is ignored and keeps the earlier time.
        if (number == null || number.length() <= 0) return;

        this.number = number;
        // elapsedRealtime counts time since boot, so changes to the wall clock do not move the
        // 5-second window.
        lastMissedTime = SystemClock.elapsedRealtime();
        new Thread(new Runnable() {

            @Override
            public void run() {
            }
        }, "Reset missed call").start();
    }

    /**
     * True while less than 5000 ms have passed since the mark. Past that, the time is cleared to 0
     * so later checks return false at once. For example, marked at 100000 ms: a check at 104999
     * gives true, and one at 105000 gives false and clears the mark.
     */
    public boolean isSuppressed() {
        boolean suppressed = false;
        if (lastMissedTime != 0) {
            if (SystemClock.elapsedRealtime() - lastMissedTime < 5000) {
                suppressed = true;
            } else {
                lastMissedTime = 0;
            }
        }
        return suppressed;
    }
}
