/*
 * A timer task that sends the receiver's last registration id through registerWithCallator again
 * after a failed registration.
 */
package com.callator.android.c2dm;

import java.util.TimerTask;

class RetryCallatorTask extends TimerTask {
	RetryCallatorTask(C2DMReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public void run() {
		receiver.registerWithCallator(receiver.registrationId);
    }
	private final C2DMReceiver receiver;
}
