/*
 * On each broadcast, schedules this receiver again through ComponentUtils and then starts a
 * purchase sync, so the cycle continues after each run.
 */
package com.belbelio.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belbelio.android.util.ComponentUtils;

public class InAppBillingSync extends BroadcastReceiver {

    public InAppBillingSync() {
    }

    private void scheduleSync(Context context) {
        ComponentUtils.schedule(context, InAppBillingSync.class);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        scheduleSync(context);
        PurchaseSyncManager.startSync();
    }
}
