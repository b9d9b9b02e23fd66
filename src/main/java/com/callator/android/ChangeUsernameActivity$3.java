package com.callator.android;

import android.content.DialogInterface;

/**
 * The OK button has no action of its own; the alert closes on click.
 */
class ChangeUsernameActivity$3 implements DialogInterface.OnClickListener {
	@Override
	public void onClick(DialogInterface interface1, int i) {
	}

	ChangeUsernameActivity$3(ChangeUsernameActivity activity) {
		this.activity = activity;
	}

	final ChangeUsernameActivity activity;
}
