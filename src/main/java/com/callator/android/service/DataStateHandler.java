/*
 * A Handler that receives a ping test result. Only when the message code is 1 does it pass the
 * stored context, phone state and broadcast action on to
 * DeviceStateReceiver.handleDataStateChange.
 */
package com.callator.android.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.callator.android.util.phone.PhoneState;

class DataStateHandler extends Handler {

	/**
	 * Captures one broadcast's values, so the check resumes with them after the ping, on the
	 * thread that created this handler.
	 */
	DataStateHandler(DeviceStateReceiver receiver, Context context, PhoneState phoneState, String action) {
		this.receiver = receiver;
		this.context = context;
		this.phoneState = phoneState;
		this.action = action;
	}
    @Override
    public void handleMessage(Message msg) {
        // 1 means the ping test succeeded
        if (msg.what == 1) {
            receiver.handleDataStateChange(context, phoneState, action);
        }
    }
    private final DeviceStateReceiver receiver;
    private final Context context;
    private final PhoneState phoneState;
    private final String action;
}
