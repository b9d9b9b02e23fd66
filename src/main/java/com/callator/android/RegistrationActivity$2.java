package com.callator.android;

import android.content.DialogInterface;

/**
 * OK button of showMessageAndFinish; acknowledging the message closes the activity.
 */
final class RegistrationActivity$2 implements DialogInterface.OnClickListener {
			RegistrationActivity$2(RegistrationActivity registrationactivity){
				super();
				this.registrationActivity=registrationactivity;
			}
			RegistrationActivity registrationActivity;
			public void onClick(DialogInterface dialog, int which) {
				registrationActivity.finish();
			}
	}
