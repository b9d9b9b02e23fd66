/*
 * Lazily creates one shared single-thread executor with double-checked locking; the volatile field
 * publishes it fully built, and submitted tasks run one at a time in submission order.
 */
package com.zalteria.sdk.android.internal.main;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExecutorProvider {

    private static volatile ExecutorService executor;
    private static Object lock = new Object();

    public static ExecutorService getExecutor() {
        if (executor == null) {
            synchronized (lock) {
                if (executor == null) {
                    executor = Executors.newSingleThreadExecutor();
                }
            }
        }
        return executor;
    }
}
