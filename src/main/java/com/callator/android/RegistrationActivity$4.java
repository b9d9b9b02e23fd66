package com.callator.android;

import android.content.DialogInterface;

/**
 * OK button of showAlert; the click adds nothing beyond the dialog's own dismissal.
 */
final class RegistrationActivity$4 implements DialogInterface.OnClickListener {
		
		RegistrationActivity$4(RegistrationActivity registrationactivity){
			super();
			this.registrationActivity=registrationactivity;
		}
		RegistrationActivity registrationActivity;
		public void onClick(final DialogInterface dialog, final int which) {

		}
	}
