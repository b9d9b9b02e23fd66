package com.callator.android;

import android.content.DialogInterface;

/**
 * Holds the code given to showMessage; the click itself only lets the dialog dismiss.
 */
final class RegistrationActivity$5 implements DialogInterface.OnClickListener {

			RegistrationActivity$5(RegistrationActivity registrationactivity, int i){
				super();
				this.registrationActivity=registrationactivity;
				this.code = i;
			}
			RegistrationActivity registrationActivity;
			private final int code;
			public void onClick(final DialogInterface dialog, final int which) {
			}

		}
