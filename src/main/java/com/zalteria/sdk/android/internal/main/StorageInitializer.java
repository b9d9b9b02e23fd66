package com.zalteria.sdk.android.internal.main;

import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.internal.api.ZalteriaServiceController;

public class StorageInitializer {

    public static void init() {
        // Only starts the SDK service. AppStorage.initialize calls this when a user is logged in.
        ZalteriaServiceController.startService(ZalteriaSdk.getContext());
    }
}
