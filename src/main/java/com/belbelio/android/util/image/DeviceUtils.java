package com.belbelio.android.util.image;

import android.os.Build;

/**
 * Checks of the running platform version.
 */
public class DeviceUtils {

    private DeviceUtils() {
    }

    /**
     * True on API 16 (Jelly Bean) and later, where ActivityOptions scale-up animations exist.
     */
    public static boolean hasJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }
}
