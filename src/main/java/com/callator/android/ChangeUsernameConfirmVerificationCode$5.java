package com.callator.android;

import android.content.DialogInterface;

class ChangeUsernameConfirmVerificationCode$5 implements DialogInterface.OnClickListener {
	/**
	 * No action; the alert closes on its own and the user stays on code entry.
	 */
	@Override
	public void onClick(DialogInterface interface1, int i) {
	}

	ChangeUsernameConfirmVerificationCode$5(
		ChangeUsernameConfirmVerificationCode activity) {
		this.activity = activity;
	}

	final ChangeUsernameConfirmVerificationCode activity;
}
