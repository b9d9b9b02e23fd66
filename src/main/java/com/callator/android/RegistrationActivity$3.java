package com.callator.android;

import android.app.Service;
import android.view.inputmethod.InputMethodManager;

/**
 * Posted with a delay from updateView. It opens the soft keyboard for mobileNumberInput, which
 * must already be set.
 */
final class RegistrationActivity$3 implements Runnable {
		RegistrationActivity$3(RegistrationActivity registrationactivity){
			super();
			this.registrationActivity=registrationactivity;
		}
		RegistrationActivity registrationActivity;
		public void run() {

			final InputMethodManager mgr = (InputMethodManager)registrationActivity.getSystemService(Service.INPUT_METHOD_SERVICE);
			mgr.showSoftInput(registrationActivity.mobileNumberInput, 0);
		}
	}
