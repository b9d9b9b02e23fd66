package com.callator.android;

import com.zalteria.sdk.android.Callbacks;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The answer of an SDK account request, waited for on a task's worker thread.
 */
final class SdkAnswer implements Callbacks.VoidCallback {
    /**
     * The code given when no answer came in time.
     */
    static final int TIMEOUT = 408;

    private final CountDownLatch done = new CountDownLatch(1);
    private volatile int error = 0;

    @Override
    public void onSuccess() {
        done.countDown();
    }

    @Override
    public void onError(int error, String text) {
        this.error = error == 0 ? -1 : error;
        done.countDown();
    }

    /**
     * 0 for success, else the SDK's error code; TIMEOUT after 60 s or when interrupted.
     */
    int await() {
        try {
            return done.await(60, TimeUnit.SECONDS) ? error : TIMEOUT;
        } catch (InterruptedException e) {
            return TIMEOUT;
        }
    }
}
