package com.callator.android;

import android.content.DialogInterface;

/**
 * Cancel button of the logout dialog; it only closes the dialog.
 */
final class SettingsActivity$1 implements DialogInterface.OnClickListener {

		SettingsActivity$1(SettingsActivity settingsactivity){
			super();
			this.settingsActivity=settingsactivity;
		}
		SettingsActivity settingsActivity;
		public void onClick(final DialogInterface dialog, final int id) {
			dialog.cancel();
		}

	}
