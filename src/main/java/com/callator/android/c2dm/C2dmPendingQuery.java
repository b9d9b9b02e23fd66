package com.callator.android.c2dm;

import android.content.Context;
import android.text.TextUtils;

import com.zalteria.sdk.android.internal.api.SdkSettings;

/**
 * Finds a push registration the server has not confirmed yet.
 */
class C2dmPendingQuery {

    /**
     * The device's push registration id while the server has not confirmed it; null when there
     * is none or it is confirmed.
     */
    Object find(Context context) {
        SdkSettings settings = SdkSettings.getInstance();
        String id = settings.getGcmRegId();
        return TextUtils.isEmpty(id) || settings.isGcmRegistered() ? null : id;
    }
}
