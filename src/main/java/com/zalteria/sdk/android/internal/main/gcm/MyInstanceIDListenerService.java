/*
 * When the instance ID token is refreshed, it resets the GCM registrar and starts
 * RegistrationIntentService to fetch a new token and pass it on.
 */
package com.zalteria.sdk.android.internal.main.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.zalteria.sdk.android.internal.main.push.GcmRegistrar;

public class MyInstanceIDListenerService extends InstanceIDListenerService {
    @Override
    public void onTokenRefresh() {
        GcmRegistrar.getInstance().reset();
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
