package com.callator.android;

import android.text.Editable;
import android.text.TextWatcher;

import com.belbelio.android.util.Logger;

class ChangeUsernameConfirmVerificationCode$3 implements TextWatcher {
	@Override
	public void onTextChanged(CharSequence s, int start, int before,
	                          int count) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
	                              int after) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		Logger.info("jdoe", "val length :" + activity.codeLength);
		// Submits automatically once the entered length reaches codeLength. Every further change
		// at or beyond that length submits again.
		if (activity.codeInput.getText().length() >= activity.codeLength) {
			activity.OnClickProceed(null);
		}
	}

	ChangeUsernameConfirmVerificationCode$3(
		ChangeUsernameConfirmVerificationCode activity) {
		this.activity = activity;
	}

	final ChangeUsernameConfirmVerificationCode activity;
}
