package com.zalteria.sdk.android.internal.main.gcm;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.iid.InstanceID;
import com.zalteria.sdk.android.internal.main.AppStorage;
import com.zalteria.sdk.android.internal.main.push.GcmRegistrar;

public class RegistrationIntentService extends IntentService {
    private static final String TAG = "[SDK] -" + RegistrationIntentService.class.getSimpleName();

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            String gcmSenderId = AppStorage.getGcmSenderId();
            // The stored GCM sender id is the authorized entity and GCM is the scope. Any failure is
            // swallowed, and then no token is passed on.
            String token = instanceID.getToken(gcmSenderId, "GCM", null);
            GcmRegistrar.getInstance().onTokenReceived(token);
        } catch (Exception e) {
        }
    }
}
