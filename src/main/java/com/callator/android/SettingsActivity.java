/*
 * Shows the app's preference screen: the registered number and app version as summaries, an intro
 * sound checkbox, a change-username entry and logout. Listeners keep the activity and report
 * outcomes to its caller by result code. A confirmed logout disconnects chat and returns 88. A
 * child's RESULT_OK for request 21 is passed on as 22. onResume sends the task to the back when
 * UAStateReceiver flags a return from background.
 */
package com.callator.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.TextView;

import com.callator.android.chat.ChatManager;
import com.callator.android.util.Preferences;
import com.flurry.android.FlurryAgent;

import java.util.HashSet;
import org.pjsip.android.UAStateReceiver;

public class SettingsActivity extends PreferenceActivity {

	// ------------------------- Fields ----------------------------

	Preferences preferenceStore;

	// Preference references
	private Preference versionPref;
	private Preference changeUsernamePref;
	private Preference yourNumberPref;
	private CheckBoxPreference introSoundPref;
	private Preference logoutPref;

	private TextView createMessageView(final int messageID) {
		final TextView messageText = new TextView(this);
		messageText.setText(messageID);
		messageText.setMinHeight(50);
		messageText.setPadding(6, 6, 6, 6);
		return messageText;
	}

	/**
	 * Keys must match R.xml.preferences, which onCreate loads first; a key absent from it yields a
	 * null preference.
	 */
	private void initPreferences() {
		preferenceStore = new Preferences(this);

		versionPref = findPreference("version");
		yourNumberPref = findPreference("yourNumber");
		introSoundPref = (CheckBoxPreference) findPreference("introSound");
		changeUsernamePref = findPreference("changeUsername");
		logoutPref = findPreference("logoutapp");

		introSoundPref.setOnPreferenceChangeListener(new IntroSoundChangeListener(this));
		changeUsernamePref.setOnPreferenceClickListener(new ChangeUsernameClickListener(this));
		logoutPref.setOnPreferenceClickListener(new LogoutClickListener(this));
	}

	/**
	 * Example: registered number "4917012345678" shows as "+4917012345678". The version lookup is
	 * skipped when the intent carries testCase true, leaving an empty summary.
	 */
	private void updateSummaries() {
		final StringBuilder buffer = new StringBuilder();
		buffer.append("+");
		buffer.append(preferenceStore.account().getRegisteredNumber());
		final String phoneString = buffer.toString();
		yourNumberPref.setSummary(phoneString);

		String versionString = "";
		if (!getIntent().getBooleanExtra("testCase", false)) {
			final CallatorApplication app = (CallatorApplication) getApplication();
			versionString = app.getVersionString();
			
		}
		versionPref.setSummary(versionString);
	}

	final void showLogoutDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(createMessageView(R.string.logout_warning));
		builder.setNegativeButton(R.string.cancel_button, new LogoutCancelListener(this));
		builder.setPositiveButton(R.string.menu_logout, new LogoutConfirmListener(this));

		builder.create().show();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Only RESULT_OK with request code 21 is acted on: result 22 goes to this activity's
		// caller and the screen closes.
		switch (resultCode) {
			case RESULT_OK:
				switch (requestCode) {
					case 21:
						setResult(22);
						finish();
						break;
				}
				break;
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Sets MainTabActivity's static status flag after normal back handling.
		MainTabActivity.sMainTabActivityStatus=true;
	}

	// ---------------------- Lifecycle callbacks --------------------------

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		initPreferences();
		updateSummaries();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		 // The flag is reset before moving the task to the back, so it takes effect only once.
		 if(UAStateReceiver.isFromBackground) {
             UAStateReceiver.isFromBackground = false;
             moveTaskToBack(true);
       }

	}

	static final class LogoutCancelListener implements DialogInterface.OnClickListener {

		LogoutCancelListener(SettingsActivity settingsactivity){
			super();
			this.settingsActivity=settingsactivity;
		}
		SettingsActivity settingsActivity;
		public void onClick(final DialogInterface dialog, final int id) {
			dialog.cancel();
		}

	}

	static final class LogoutConfirmListener implements DialogInterface.OnClickListener {

		LogoutConfirmListener(SettingsActivity settingsactivity){
			super();
			this.settingsActivity=settingsactivity;
		}
		SettingsActivity settingsActivity;
		/**
		 * Logs the logout event, disconnects chat when an instance exists, then returns 88 to the
		 * caller and finishes.
		 */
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
}
