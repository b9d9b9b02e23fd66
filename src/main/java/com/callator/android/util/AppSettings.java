package com.callator.android.util;

import android.content.Context;

import com.zalteria.sdk.android.internal.api.SdkSettings;

/**
 * Application-wide switches read from the SDK's settings.
 */
public class AppSettings {

    /**
     * SIP can be started only when the SDK holds a SIP account, which it stores at login.
     */
    public static boolean isSipEnabled(Context context) {
        return SdkSettings.getInstance().hasSipAccount();
    }
}
