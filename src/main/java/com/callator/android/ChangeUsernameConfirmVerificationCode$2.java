package com.callator.android;

import android.content.Intent;
import android.view.View;

class ChangeUsernameConfirmVerificationCode$2 implements View.OnClickListener {
	@Override
	public void onClick(View view) {
		// Clicks do nothing until the countdown ends. Request code 1 is the one handled in
		// onActivityResult; the number comes from the "newUsername" extra.
		if (activity.canResend) {
			Intent intent = new Intent(activity,
				VoiceValidationCallActivity.class);
			intent.putExtra("TAG_MOBILE_NUMBER", activity.getIntent()
				.getStringExtra("newUsername"));
			intent.putExtra("TAG_REASON", "CHANGE_USER");
			activity.startActivityForResult(intent, 1);
		}
	}

	ChangeUsernameConfirmVerificationCode$2(
		ChangeUsernameConfirmVerificationCode activity) {
		this.activity = activity;
	}

	final ChangeUsernameConfirmVerificationCode activity;
}
