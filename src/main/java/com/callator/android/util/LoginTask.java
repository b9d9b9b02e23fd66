package com.callator.android.util;

import android.content.Context;

import com.zalteria.sdk.android.internal.api.SdkSettings;
import com.zalteria.sdk.android.internal.api.ZalteriaServiceController;
import com.zalteria.sdk.android.internal.api.response.RestClient;

/**
 * Logs the user in again: the SDK logs in with the stored credentials and its service connects
 * chat (XMPP) and SIP.
 */
public class LoginTask {

    /**
     * Returns at once: the login runs on a thread of its own; nothing happens while no user is
     * logged in. The login keeps the SDK's caches (reloading them takes the chat session down);
     * after it, the service connects SIP and, on its ping command, chat.
     */
    public void login(Preferences preferences, final Context context) {
        if (!SdkSettings.getInstance().isUserLoggedIn() && !preferences.getUserSession().isLoggedIn()) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                SdkSettings settings = SdkSettings.getInstance();
                if (settings.isUserLoggedIn()) {
                    RestClient.login(settings.getUsername(), settings.getCountryIso(), settings.getCustomerId(),
                            settings.getUserToken(), null, null, false);
                }
                ZalteriaServiceController.startService(context.getApplicationContext());
                ZalteriaServiceController.sendPing(context.getApplicationContext());
            }
        }, "callator login").start();
    }

    /**
     * The same on a thread of its own.
     */
    public void start(final Preferences preferences, final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                login(preferences, context);
            }
        }, "callator login").start();
    }
}
