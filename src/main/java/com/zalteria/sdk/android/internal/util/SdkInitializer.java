package com.zalteria.sdk.android.internal.util;

import com.zalteria.sdk.android.internal.api.RawResources;

/**
 * Runs once from SdkManager's static initializer, before any SDK call: it sets the raw resource
 * ids that RawResources reads the notices and phone codes from.
 */
public class SdkInitializer {

    public static void init() {
        RawResources.initResources();
    }
}
