package com.belbelio.android;

import android.content.Intent;

import com.belbelio.android.util.AppPreferences;
import com.zalteria.sdk.android.internal.api.SdkSettings;
import com.zalteria.sdk.android.internal.main.gcm.RegistrationIntentService;

/**
 * Fetches a new push token through the SDK's registration service (which hands it to the SDK) and
 * keeps it in the app preferences as "fcm_token", where registration reads it.
 */
public class FCMRegistrationIntentService extends RegistrationIntentService {

    @Override
    protected void onHandleIntent(Intent intent) {
        super.onHandleIntent(intent);
        AppPreferences.getInstance().putString("fcm_token", SdkSettings.getInstance().getGcmRegId());
    }
}
