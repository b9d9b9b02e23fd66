/*
 * Performs a login through LoginTask with the DeviceStateReceiver's current session and the
 * application context. It runs on the thread that handleDataStateChange starts.
 */
package com.callator.android.service;

import android.content.Context;

import com.callator.android.util.LoginTask;

class ServiceLoginRunnable implements Runnable {
	ServiceLoginRunnable(DeviceStateReceiver receiver, Context context) {
		this.receiver = receiver;
		this.context = context;
	}
    @Override
    public void run() {
 	   new LoginTask().login(this.receiver.session, context.getApplicationContext());
    }
    private final DeviceStateReceiver receiver;
    private final Context context;
}
