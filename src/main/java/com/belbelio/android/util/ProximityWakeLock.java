/*
 * Wraps a proximity screen-off wake lock and a separate timed lock that wakes the screen. The
 * constructor probes support through reflection and creates the proximity lock only when it is
 * supported. acquireWakeLock and releaseWakeLock then act on that lock, and do nothing when it was
 * never created.
 */
package com.belbelio.android.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import com.belbelio.android.VocaApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ProximityWakeLock {

    /**
     * Holds the probe result, set once from the constructor.
     */
    private boolean proximityAvailable;
    private Context context;

    private WakeLock wakeLock;

    public ProximityWakeLock(Context context) {

        this.context = context;
        checkProximitySupport();
    }

    /**
     * The constant and the support methods are all read by reflection. Any failure is printed and
     * leaves support false, with no lock created.
     */
    private boolean checkProximitySupport() {

        boolean available = false;

        PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);

        try {

            // Look for proximity wake field
            Field proximityWakeField = PowerManager.class.getDeclaredField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
            int proximityWakeFlag = (Integer)proximityWakeField.get(null);

            boolean supported;

            // If present, see if the API is available
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {

                // Before API 17 check the flag against getSupportedWakeLockFlags
                Method method = powerManager.getClass().getDeclaredMethod("getSupportedWakeLockFlags");
                Integer result = (Integer)method.invoke(powerManager);

                // A plain bitmask test: the level counts as supported when its bit is set in the
                // returned flags.
                supported = (result.intValue() & proximityWakeFlag) != 0;

            } else {

                // From API 17 use isWakeLockLevelSupported
                Method method = powerManager.getClass().getDeclaredMethod("isWakeLockLevelSupported", int.class);
                supported = (Boolean)method.invoke(powerManager, proximityWakeFlag);
            }

            // If proximity is available, then attempt to create a WakeLock
            if(supported) {

                wakeLock = powerManager.newWakeLock(proximityWakeFlag, "ExampleApp");
                // The lock is not reference-counted, so one releaseWakeLock frees it after any
                // number of acquireWakeLock calls.
                wakeLock.setReferenceCounted(false);
            }

            available = supported;

        } catch(Exception e) {

            e.printStackTrace();
        }

        this.proximityAvailable = available;

        return available;
    }

    public void acquireWakeLock() {

        if(wakeLock != null) {

            wakeLock.acquire();
        }
    }

    @SuppressLint("Wakelock")
    public void acquireScreenWakeLock(long duration) {

        // Uses the application instance, not the stored context.
        PowerManager powerManager = (PowerManager)VocaApplication.getInstance().getSystemService(Context.POWER_SERVICE);

        // Acts only when the screen is off. Each call makes a new lock, which wakes the screen
        // brightly. The system releases it after duration milliseconds, and ON_AFTER_RELEASE keeps
        // the screen on a little longer.
        if(!powerManager.isScreenOn()) {

            WakeLock screenWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "ExampleApp screen");
            screenWakeLock.acquire(duration);
        }
    }

    public void releaseWakeLock() {

        if(wakeLock != null) {

            wakeLock.release();
        }
    }

}
