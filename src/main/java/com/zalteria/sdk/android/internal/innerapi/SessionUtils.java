/*
 * Reads the account id and auth token from the SdkSettings singleton on every call; nothing is
 * cached here.
 */
package com.zalteria.sdk.android.internal.innerapi;

import com.zalteria.sdk.android.internal.api.SdkSettings;

public class SessionUtils {

    public static String getAccountId() {
        return SdkSettings.getInstance().getCustomerId();
    }

    public static String getAuthToken() {
        return SdkSettings.getInstance().getUserToken();
    }
}
