/*
 * Runs a login through LoginTask, using the session of the C2DMReceiver behind the given
 * PushCallRunnable and the stored context's application context.
 */
package com.callator.android.c2dm;

import android.content.Context;

import com.callator.android.util.LoginTask;

class LoginRunnable implements Runnable {
	private final Context context;

	LoginRunnable(PushCallRunnable pushCall, Context context) {
		this.pushCall = pushCall;
		this.context = context;
	}

	@Override
	public void run() {
		new LoginTask().login(pushCall.receiver.session, context.getApplicationContext());
	}

	private final PushCallRunnable pushCall;
}
