package com.zalteria.sdk.android.internal.main.push;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.internal.api.SdkSettings;
import com.zalteria.sdk.android.internal.main.gcm.RegistrationIntentService;

/**
 * Eagerly created singleton holding the time of the last registration attempt.
 */
public class GcmRegistrar {

    private static final String TAG = "[SDK] -" + GcmRegistrar.class.getSimpleName();
    private static final GcmRegistrar INSTANCE = new GcmRegistrar();
    private long lastRegistrationTime;

    private GcmRegistrar() {
        // Singleton constructor.
    }

    public static GcmRegistrar getInstance() {
        return INSTANCE;
    }

    /**
     * Stores the token together with the current app version code so getStoredToken can spot an
     * app upgrade.
     */
    private void storeToken(String gcmToken) {
        SdkSettings.getInstance().setGcmRegistration(gcmToken, getAppVersionCode());
    }

    private void register() {
        Context context = ZalteriaSdk.getContext();
        if (isPlayServicesAvailable()) {
            Intent intent = new Intent(context, RegistrationIntentService.class);
            context.startService(intent);
        }

        // Recorded even when Play Services is unavailable, so checkRegistration waits five minutes
        // before trying again either way.
        lastRegistrationTime = SystemClock.elapsedRealtime();
    }

    private boolean isPlayServicesAvailable() {
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ZalteriaSdk.getContext());
        if (resultCode == ConnectionResult.SUCCESS) {
            // We are able to use Google Play Services.
            return true;
        } else if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode)) {
            // Google Play Services failure is recoverable, but is treated as unavailable here.
            return false;
        }
        return false;
    }

    /**
     * Returns "" when no token is stored or the app version changed. A version change also clears
     * the registered flag but leaves the stored token in place.
     */
    private String getStoredToken() {
        SdkSettings settings = SdkSettings.getInstance();
        String token = settings.getGcmRegId();

        if (TextUtils.isEmpty(token)) {
            // No token cached.
            token = "";
        } else {
            // Found token. But, has it been invalidated?
            // If the app version had changed, invalidate the cached token.

            int storedAppVersion = settings.getGcmAppVersion();
            if (getAppVersionCode() != storedAppVersion) {
                // Reset GCM registration params.
                SdkSettings.getInstance().setGcmRegistered(false);
                token = "";
            }
        }

        return token;
    }

    private void clearRegistration() {
        // Clear the existing token.
        SdkSettings settings = SdkSettings.getInstance();
        settings.setGcmRegistration("", getAppVersionCode());
        settings.setGcmRegistered(false);
        // Zero makes isRegistrationExpired report true, so the next checkRegistration may register
        // at once.
        lastRegistrationTime = 0;
    }

    private int getAppVersionCode() {
        try {
            Context context = ZalteriaSdk.getContext();
            String packageName = context.getPackageName();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing entry for the app's own package becomes an unchecked exception.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private boolean isRegistrationExpired() {
        if (lastRegistrationTime == 0) {
            return true;
        } else {
            long now = SystemClock.elapsedRealtime();
            // A registration attempt is considered lapsed after five minutes.
            return lastRegistrationTime + 5 * 60 * 1000L < now;
        }
    }

    /**
     * The token is stored even when empty, but only a non-empty token triggers a sync.
     */
    public void onTokenReceived(String token) {

        // Now we're sure we have the token.
        getInstance().storeToken(token);

        if (!TextUtils.isEmpty(token)) {
            SyncThrottler.requestSyncForced(token);
        }
    }

    /**
     * Acts only for a logged-in user whose registration is not yet marked done.
     */
    public void checkRegistration() {
        // Check the current registration status, possibly starting a login process to send
        // the GCM token to server if needed.

        if (!SdkSettings.getInstance().isUserLoggedIn() || SdkSettings.getInstance().isGcmRegistered()) {
            // Dont continue.
            return;
        }

        // Has any previous registration attempt lapsed yet?
        if (isRegistrationExpired()) {
            String token = getStoredToken();
            if (!TextUtils.isEmpty(token)) {
                // No registration or server sync yet completed. And we have a valid token.
                if (!SdkSettings.getInstance().isGcmRegistered()) {
                    // Sync with server again if needed.
                    SyncThrottler.requestSync(token);
                }

            } else {
                // A fresh registration starts only when the client flag returned by
                // isGcmRegIdClientAsked is set.
                if (SdkSettings.getInstance().isGcmRegIdClientAsked()) {
                    // Ask for a new registration now.
                    register();
                }
            }
        }
    }

    public void forceRegister() {

        if (!SdkSettings.getInstance().isUserLoggedIn()) {
            // Dont continue.
            return;
        }

        // Clear the existing params.
        SdkSettings.getInstance().setGcmRegistered(false);

        String token = getStoredToken();
        if (TextUtils.isEmpty(token)) {
            // Register now!
            register();
        } else {
            SyncThrottler.requestSyncForced(token);
        }
    }

    public void reset() {
        clearRegistration();
    }
}
