package com.callator.android;

import com.callator.android.broadcast.SmsCallback;

class ChangeUsernameConfirmVerificationCode$4 implements SmsCallback {
	@Override
	public void onSmsReceived() {
		// Runs when SMSReceiver reports a parsed code. Filling the input fires the text watcher,
		// which may submit the code.
		activity.restoreSmsCode();
	}

	ChangeUsernameConfirmVerificationCode$4(
		ChangeUsernameConfirmVerificationCode activity) {
		this.activity = activity;
	}

	final ChangeUsernameConfirmVerificationCode activity;
}
