package com.callator.android;

import android.text.style.ClickableSpan;
import android.view.View;

	/**
	 * Link span over the agreement text; a tap hands over to onAgreementClicked.
	 */
	final class RegistrationActivity$1 extends ClickableSpan {
		
		RegistrationActivity$1(RegistrationActivity registrationactivity){
		super();
			this.registrationActivity=registrationactivity;
		}
		
		RegistrationActivity registrationActivity;
		@Override
		public void onClick(final View widget) {
			registrationActivity.onAgreementClicked();
		}
	}
