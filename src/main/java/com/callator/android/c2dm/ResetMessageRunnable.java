/*
 * Runs 20 seconds after a custom message is shown. Clearing the stored payload lets an identical
 * message notify again.
 */
package com.callator.android.c2dm;

import com.belbelio.android.util.Logger;

class ResetMessageRunnable implements Runnable {
	ResetMessageRunnable(C2DMReceiver receiver) {
			this.receiver = receiver;
	}
    @Override
    public void run() {
		receiver.session.getUserSession().setC2dmMessage("");
		Logger.log(C2DMReceiver.TAG, "reset c2dm message in DB");
	}
    private final C2DMReceiver receiver;
}
