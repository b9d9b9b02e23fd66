/*
 * Acts as a ProgressListener that passes each phone number and result code to
 * AppStorage.setPhoneNumber.
 */
package com.zalteria.sdk.android.internal.main;

import com.zalteria.sdk.android.ProgressListener;

public class ConnectionBridge implements ProgressListener {

    @Override
    public void onProgress(String phoneNumber, int result) {
        AppStorage.setPhoneNumber(phoneNumber, result);
    }
}
