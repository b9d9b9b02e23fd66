package com.zalteria.sdk.android.internal.a.media;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs tasks on the main thread. The native callbacks arrive on the native thread and post their
 * work here, so listeners and stores are touched from the main thread only, in posting order.
 */
public final class UiExecutor {

    private static volatile UiExecutor instance;

    private final Handler handler;

    private UiExecutor() {
        handler = new Handler(Looper.getMainLooper());
    }

    public static UiExecutor getInstance() {
        if (instance == null) {
            synchronized (UiExecutor.class) {
                if (instance == null) {
                    instance = new UiExecutor();
                }
            }
        }
        return instance;
    }

    /**
     * Queues the task on the main looper, even when called from the main thread itself, so it
     * always runs after the caller returns. Null tasks are ignored.
     */
    public void post(Runnable task) {
        if (task != null) {
            handler.post(task);
        }
    }
}
