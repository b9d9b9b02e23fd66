package com.zalteria.sdk.android.internal.main.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.zalteria.sdk.android.ZalteriaSdk;

public class PushCallIntentService extends IntentService {
    private static final String TAG = "[SDK] -" + PushCallIntentService.class.getSimpleName();

    public PushCallIntentService() {
        super("PushCallIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Wake lock for 5 seconds
        final PowerManager.WakeLock[] heldLock = new PowerManager.WakeLock[1];
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "lock");
            wl.setReferenceCounted(false);
            // Non-reference-counted, with a 5000 ms timeout, so the lock ends by itself even if
            // nothing releases it.
            if (!wl.isHeld()) wl.acquire(5000);
            heldLock[0] = wl;
        } catch (Exception ignored) {
        }

        ZalteriaSdk.getTelephony().initialize(this);
        // Release
        Handler handler = new Handler(Looper.getMainLooper());
        // One second after initialize returns, the wake lock taken by the wakeful receiver for
        // this intent is released. Posted on the main looper: this worker's looper quits when
        // onHandleIntent returns.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                PushCallBroadcastReceiver.completeWakefulIntent(intent);
                PowerManager.WakeLock wl = heldLock[0];
                if (wl != null && wl.isHeld()) wl.release();
            }
        }, 1000);
    }
}
