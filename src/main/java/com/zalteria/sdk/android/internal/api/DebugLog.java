/*
 * Provides static flush and logging entry points whose bodies are empty, so every call returns
 * without producing any output.
 */
package com.zalteria.sdk.android.internal.api;

import android.util.Log;

public class DebugLog {
    private static int logLevel = Log.ERROR;

    public static void flush() {
        // do nothing
    }

    public static void logDebug(final String tag, final String message) {
        // do nothing
    }
    
    public static void logError(final String tag, final String message) {
        // do nothing
    }
}
