/*
 * Throttles GCM token syncs with the server. A request starts AccountManager2.autoLogin on a new
 * thread only when the token is non-empty, no sync is running and more than 30 seconds have passed
 * since the last start. requestSync also skips when SdkSettings already marks the token
 * registered, while requestSyncForced ignores that flag.
 */
package com.zalteria.sdk.android.internal.main.push;

import android.os.SystemClock;
import android.text.TextUtils;

import com.zalteria.sdk.android.internal.api.SdkSettings;
import com.zalteria.sdk.android.internal.main.AccountManager2;

public class SyncThrottler {

    private static final String LOG_TAG = "[SDK] -" + SyncThrottler.class.getSimpleName();
    private static volatile long lastSyncTime = 0L;
    private static volatile boolean syncing = false;

    //Prevents spam sync.
    private static final long SYNC_INTERVAL = 30 * 1000;

    public static void requestSync(String gcmToken) {
        scheduleSync(gcmToken, false);
    }

    public static void requestSyncForced(String gcmToken) {
        scheduleSync(gcmToken, true);
    }

    private static void scheduleSync(String gcmToken, boolean skipRegistrationCheck) {
        if (!TextUtils.isEmpty(gcmToken)
                && (skipRegistrationCheck || !SdkSettings.getInstance().isGcmRegistered())) {

            if (syncing) {
                return;
            }

            long now = SystemClock.elapsedRealtime();
            // Requests inside the window are dropped, not queued: with a start at 100000 ms, a
            // request at 125000 ms sees 25000, which is not over 30000, so it does nothing.
            if (now - lastSyncTime > SYNC_INTERVAL) {
                lastSyncTime = now;
                syncing = true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        AccountManager2.getInstance().autoLogin();
                        syncing = false;
                    }
                }).start();
            }
        }
    }
}
