package com.callator.android;

import android.content.DialogInterface;

import com.flurry.android.FlurryAgent;
import com.callator.android.chat.ChatManager;

import java.util.HashSet;

/**
 * Logout button. It disconnects chat when a ChatManager instance exists, then closes settings with
 * result 88 for the caller.
 */
final class SettingsActivity$2 implements DialogInterface.OnClickListener {

		SettingsActivity$2(SettingsActivity settingsactivity){
			super();
			this.settingsActivity=settingsactivity;
		}
		SettingsActivity settingsActivity;
		public void onClick(final DialogInterface dialog, final int id) {
			FlurryAgent.logEvent("USER_LOGGED_OUT");
			final ChatManager instance=ChatManager.getInstance();
			if(instance!=null)
				instance.disconnect((HashSet) null);
			dialog.cancel();
			settingsActivity.setResult(88);
			settingsActivity.finish();
		}

	}
