package com.callator.android.util;

import android.content.Context;

import com.zalteria.sdk.android.internal.api.SdkSettings;
import com.zalteria.sdk.android.internal.api.ZalteriaServiceController;
import com.zalteria.sdk.android.internal.main.AccountManager2;

/**
 * Logs the user in again: the SDK logs in with the stored credentials and its service connects
 * chat (XMPP) and SIP.
 */
public class LoginTask {

    /**
     * Runs on the caller's thread; does nothing while no user is logged in.
     */
    public void login(Preferences preferences, Context context) {
        if (!SdkSettings.getInstance().isUserLoggedIn() && !preferences.getUserSession().isLoggedIn()) {
            return;
        }
        AccountManager2.getInstance().autoLogin();
        ZalteriaServiceController.startService(context.getApplicationContext());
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
