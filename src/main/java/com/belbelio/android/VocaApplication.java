/*
 * Sets up app-wide singletons when the process starts, after the parent onCreate. The SDK context
 * comes first, then preferences, CallManager and RingtonePlayer; getInstance returns null until
 * this has run.
 */
package com.belbelio.android;

import com.callator.android.CallatorApplication;

import com.belbelio.android.util.AppPreferences;
import com.belbelio.android.util.RingtonePlayer;
import com.zalteria.sdk.android.ZalteriaSdk;

public class VocaApplication extends CallatorApplication {
    private static VocaApplication instance;

    public static VocaApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The SDK context is set first because CallManager.init calls ZalteriaSdk.getTelephony while
        // constructing.
        ZalteriaSdk.setAppContext(this);
        instance = this;
        AppPreferences.init(this);
        // CallManager.getInstance throws until this line has run.
        CallManager.init(this);
        RingtonePlayer.init(this);
    }
}
