package com.callator.android;

import android.content.DialogInterface;

class ChangeUsernameActivity$2 implements DialogInterface.OnClickListener {

	@Override
	public void onClick(DialogInterface dialog, int n) {
		// Only closes the dialog; the user stays on the form to type a number.
		dialog.cancel();
	}

	ChangeUsernameActivity$2(ChangeUsernameActivity activity) {
		this.activity = activity;
	}

	final ChangeUsernameActivity activity;
}
