package com.callator.android.util;

import android.os.Bundle;

/**
 * Options passed with ISipService.makeCall.
 */
public class CallOptions {

    /**
     * The options of a plain audio call: no video, line 0.
     */
    public static Bundle defaults() {
        Bundle options = new Bundle();
        options.putBoolean("isVideoCall", false);
        options.putInt("lineId", 0);
        return options;
    }
}
