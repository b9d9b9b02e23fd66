package com.belbelio.android;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * Starts the registration service when the Instance ID token is refreshed.
 */
public class FCMInstanceIDListenerService extends InstanceIDListenerService {

    private static final String TAG =
            FCMInstanceIDListenerService.class.getSimpleName();

    @Override
    public void onTokenRefresh() {
        // A refreshed token replaces the old one, so registration has to run again through the
        // service.
        Intent intent = new Intent(this, FCMRegistrationIntentService.class);
        startService(intent);
    }
}
