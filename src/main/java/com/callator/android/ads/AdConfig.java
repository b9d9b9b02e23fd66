package com.callator.android.ads;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.zalteria.sdk.android.ZalteriaSdk;

/**
 * When the full-screen ad follows a free call: the call length in ms from which it is shown, read
 * from the application's manifest meta-data. -1 (the default) turns the ad off.
 */
public class AdConfig {
    private static AdConfig instance;

    private final int interval;
    private final int callDurationThreshold;

    private AdConfig(Context context) {
        Bundle meta = null;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            meta = info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            // the app's own package is always there
        }
        interval = meta == null ? -1 : meta.getInt("com.callator.android.ads.interval", -1);
        callDurationThreshold = meta == null ? -1 : meta.getInt("com.callator.android.ads.callDuration", -1);
    }

    public static synchronized AdConfig getInstance() {
        if (instance == null) {
            instance = new AdConfig(ZalteriaSdk.getContext());
        }
        return instance;
    }

    public static AdConfig get() {
        return getInstance();
    }

    /**
     * For outgoing calls.
     */
    public int getInterval() {
        return interval;
    }

    /**
     * For incoming calls.
     */
    public int getCallDurationThreshold() {
        return callDurationThreshold;
    }
}
