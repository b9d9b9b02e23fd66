/*
 * Runs the confirmation step of a username change: the user types a verification code of an
 * expected length, or it arrives by SMS, and VerifyCodeTask checks it. onCreate starts a
 * one-minute countdown driven by a Handler and CountdownTick. When the countdown runs out, the
 * voice button is enabled and opens VoiceValidationCallActivity, whose result updates the
 * instruction text in onActivityResult. The code field submits itself through CodeLengthWatcher
 * once it reaches codeLength, whether typed or filled from SMSReceiver.parsedCode. onDestroy stops
 * the countdown, cancels a running check and unregisters the SMS receiver.
 */
package com.callator.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Telephony;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belbelio.android.util.Logger;
import com.callator.android.broadcast.SMSReceiver;
import com.callator.android.broadcast.SmsCallback;
import com.callator.android.service.NotificationHelper;
import com.callator.android.util.ActivityHelper;
import com.callator.android.util.ConnectivityHelper;
import com.callator.android.util.Preferences;

import org.pjsip.android.UAStateReceiver;

public class ChangeUsernameConfirmVerificationCode extends Activity {

	String pendingCode;
	ActivityHelper appHelper;
	Preferences sessionStore;
	EditText codeInput;
	TextView countdownText;
	Button voiceButton;
	private TextView instructionText;
	private AsyncTask verifyTask = null;
	private boolean networkAvailable;
	/**
	 * Static, so it outlives this activity: after a voice validation succeeds it stays at VV, and
	 * later instances read vvLength instead of smsLength.
	 */
	static String verificationType = "SS";
	// Expiry time of the code.
	long expiryTime = 0;
	// Timer duration in minutes.
	private int timerMinutes = 1;
	// Remaining time in milliseconds.
	long remainingMillis = 0;
	// Time in seconds.
	int remainingSeconds = 0;
	// Time in minutes.
	int remainingMinutes = 0;
	// If the timeout is expired.
	boolean canResend = false;
	// Count down prefix
	String countdownPrefix;
	// Expected length of the verification code.
	int codeLength = 0;
	/**
	 * Its action string names this screen while the screen is open and is set back to the dialer
	 * action in onDestroy.
	 */
	private NotificationHelper actionReceiver;
	// Count down timer handler.
	protected Handler handler;
	/**
	 * Listens for incoming SMS only when no parsed code was already waiting at creation.
	 */
	private SMSReceiver smsReceiver;
	/**
	 * Records whether onCreate registered smsReceiver, so onDestroy only unregisters what was
	 * registered.
	 */
	private boolean smsReceiverRegistered = false;

	/**
	 * Calculate milliseconds from time values.
	 *
	 * @param hours
	 *            hours
	 * @param minutes
	 *            the minutes
	 * @param seconds
	 *            the seconds
	 * @return the milliseconds
	 */
	private static long toMillis(int hours, int minutes, int seconds) {
		// For example (0, 1, 0) gives ((0*60 + 1)*60 + 0)*1000 = 60000 ms.
		return (((hours * 60 + minutes) * 60) + seconds) * 1000;
	}

	final void restoreSmsCode() {
		// Consumes the shared static code: it is cleared after use, so no later instance fills it
		// again. Setting the text also fires CodeLengthWatcher, so a full-length code is submitted
		// at once.
		codeInput.setText(SMSReceiver.parsedCode);
		SMSReceiver.parsedCode = null;
	}

	/**
	 * A single Runnable instance, so removeCallbacks in stopCountdown can find and drop the
	 * pending tick.
	 */
	private Runnable countdownTask = new CountdownTick(this);

	private void stopCountdown() {
		if (handler != null) {
			// Nulling handler after removing callbacks ends the countdown for good; onCreate is
			// the only place here that creates one.
			handler.removeCallbacks(countdownTask);
			handler = null;
		}
	}

	public void OnClickProceed(View v) {
		// Whitespace is trimmed, so a code of only spaces counts as empty. CodeLengthWatcher calls
		// this with a null view, which is never used.
		String code = codeInput.getText().toString().trim();
		if (code.length() > 0) {
			networkAvailable = ConnectivityHelper.isConnected(this);
			if (!networkAvailable) {
				ConnectivityHelper.showNoNetworkDialog(this);
			} else {
				// The trimmed code is the task's single argument; the handle is kept so onDestroy
				// can cancel it.
				verifyTask = (new VerifyCodeTask(this)).execute(new String[] { code });
			}
		} else {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setMessage(R.string.enter_verification_code);
			dialog.setPositiveButton(getResources().getString(R.string.ok_button),
				new AlertOkListener(this));

			dialog.show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			// Request code 1 is the one VoiceCallClickListener uses; other codes are ignored.
			switch (requestCode) {
				case 1:
					// Assumes the result Intent carries extras. RESULT 0 switches
					// verificationType, 2 gets its own message, and 1 or any other value shows the
					// failure text.
					int responseCode = data.getExtras().getInt("RESULT");
					if (responseCode == 0) {
						verificationType = "VV";
						instructionText.setText(R.string.voice_validation_result_success);
					} else if (responseCode == 1) {
						instructionText.setText(R.string.voice_validation_result_failure);
					} else if (responseCode == 2) {
						instructionText.setText(R.string.voice_validation_result_notallowed_block_invalid);
					} else {
						instructionText.setText(R.string.voice_validation_result_failure);
					}
					break;

				default:
					break;
			}
		}
	}

	public void onClickCancel(View v) {
		finish();
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		appHelper = new ActivityHelper(this);
		sessionStore = new Preferences(this);
		// Created before the countdown is scheduled below; built in onCreate, it posts to the main
		// thread.
		handler = new Handler();
		// Deadline on the uptime clock: with timerMinutes at 1 it lies 60000 ms after creation.
		// uptimeMillis stops during deep sleep, so the countdown can take longer in wall-clock
		// time.
		expiryTime = toMillis(0, timerMinutes, 0)
			+ SystemClock.uptimeMillis();
		setContentView(R.layout.change_username_code_number_verification);
		countdownPrefix = getResources().getString(R.string.code_sample) + " ";
		codeInput = (EditText) findViewById(R.id.verification_code_editText);
		instructionText = (TextView) findViewById(R.id.enter_validation_code_textView);
		countdownText = (TextView) findViewById(R.id.code_verification_remaining_time);
		voiceButton = (Button) findViewById(R.id.code_verification_language_setting_button);
		voiceButton.setTextColor(getResources().getColor(R.color.black_opaque));
		voiceButton.setBackgroundResource(R.drawable.white_light);
		voiceButton.setOnClickListener(new VoiceCallClickListener(this));
		Bundle b = getIntent().getExtras();
		// Chooses which extra gives the expected code length; a missing extra yields 0.
		if (verificationType == "SS") {
			codeLength = b.getInt("smsLength");
		} else {
			codeLength = b.getInt("vvLength");
		}
		String instructionStr = instructionText.getText().toString();
		// Every '3' character in the text is replaced; with codeLength 6, a '3' in the instruction
		// becomes '6'.
		instructionStr = instructionStr.replace("3", String.valueOf(codeLength));
		instructionText.setText(instructionStr);
		String codeHint = getResources().getString(R.string.three_digit_code);
		codeHint = codeHint.replace("3", String.valueOf(codeLength));

		codeInput.setHint(codeHint);
		// Registered after the hint is set; from here on, each edit may trigger a submit.
		codeInput.addTextChangedListener(new CodeLengthWatcher(this));
		if (handler != null) {
			// The first tick runs after 100 ms; each tick then reposts itself every second until
			// time runs out.
			handler.postDelayed(countdownTask, 100);
		}
		actionReceiver = new NotificationHelper(this);
		actionReceiver.setAction("com.callator.android.phone.action.CHANGE_USERNAME_CONFIRM_VERIFICATION_CODE");
		// A null parsedCode means no code is waiting, so the receiver is registered for both plain
		// and data SMS. A non-empty code is used at once, and an empty string does neither.
		if (SMSReceiver.parsedCode == null) {
			smsReceiverRegistered = true;
			smsReceiver = new SMSReceiver();
			smsReceiver.setListener(new SmsCodeCallback(this));
			// One receiver is registered under two filters; a single unregisterReceiver in
			// onDestroy removes both.
			registerReceiver(smsReceiver, new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
			registerReceiver(smsReceiver, new IntentFilter(Telephony.Sms.Intents.DATA_SMS_RECEIVED_ACTION));
		} else if (SMSReceiver.parsedCode.length() > 0) {
			restoreSmsCode();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		actionReceiver.setAction("com.callator.android.phone.action.DIALER");
		stopCountdown();
		// Only a RUNNING task is cancelled; a task that is still pending or already finished is
		// left alone.
		if (verifyTask != null
			&& verifyTask.getStatus() == AsyncTask.Status.RUNNING) {
			verifyTask.cancel(true);
		}
		if (smsReceiverRegistered && smsReceiver != null) {
			unregisterReceiver(smsReceiver);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (UAStateReceiver.isFromBackground) {
			UAStateReceiver.isFromBackground = false;
			moveTaskToBack(true);
		}
	}

	static class CountdownTick implements Runnable {
		@Override
		public void run() {
			// The value can be negative if a tick runs late. For example, 42500 ms left gives 42
			// total seconds, so remainingSeconds is 42 and remainingMinutes is 0.
			activity.remainingMillis = activity.expiryTime - SystemClock.uptimeMillis();
			long totSeconds = activity.remainingMillis / 1000;
			activity.remainingSeconds = (int) (totSeconds % 60);
			activity.remainingMinutes = (int) (totSeconds % 3600 / 60);

			// Below ten seconds the count is zero-padded, so 7 is shown as the prefix followed by
			// 07 s; every branch prints seconds only.
			if (activity.remainingSeconds < 10) {
				if (activity.remainingMinutes < 10) {
					activity.countdownText.setText((activity.countdownPrefix
							+ "0") + activity.remainingSeconds + " s");
				} else {
					activity.countdownText.setText((activity.countdownPrefix
							+ "0") + activity.remainingSeconds + " s");
				}
			} else {
				if (activity.remainingMinutes < 10) {
					activity.countdownText.setText(activity.countdownPrefix
							+ String.valueOf(activity.remainingSeconds) + " s");
				} else {
					activity.countdownText.setText(activity.countdownPrefix
							+ String.valueOf(activity.remainingSeconds) + " s");
				}
			}
			// Stops when minutes and seconds are both 0 or the time has already passed. It enables the
			// voice button and does not repost, so the ticks end.
			if ((activity.remainingMinutes == 0 && activity.remainingSeconds == 0)
					|| activity.remainingMillis < 0) {
				// VoiceCallClickListener checks canResend, so the voice button starts a call only
				// from this point on.
				activity.canResend = true;
				activity.voiceButton
						.setBackgroundResource(R.drawable.btn_background_green_rnd_button);
				activity.voiceButton.setTextColor(Color.WHITE);
				activity.countdownText.setTextColor(Color.BLACK);
				activity.voiceButton.setText(R.string.code_button_clickable);
				activity.countdownText.setVisibility(View.INVISIBLE);
			} else {
				// Reposts through the activity's handler field, which is where stopCountdown
				// removes the pending tick.
				activity.handler.postDelayed(this, 1000);
			}
		}

		CountdownTick(
				ChangeUsernameConfirmVerificationCode activity) {
			this.activity = activity;
		}

		final ChangeUsernameConfirmVerificationCode activity;
	}

	static class VoiceCallClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// Clicks before the countdown ends do nothing.
			if (activity.canResend) {
				Intent intent = new Intent(activity,
						VoiceValidationCallActivity.class);
				// newUsername is read from this activity's own launch Intent and forwarded as the
				// number to call.
				intent.putExtra("TAG_MOBILE_NUMBER", activity.getIntent()
						.getStringExtra("newUsername"));
				intent.putExtra("TAG_REASON", "CHANGE_USER");
				// Request code 1 sends the outcome to the matching case in onActivityResult.
				activity.startActivityForResult(intent, 1);
			}
		}

		VoiceCallClickListener(
				ChangeUsernameConfirmVerificationCode activity) {
			this.activity = activity;
		}

		final ChangeUsernameConfirmVerificationCode activity;
	}

	static class CodeLengthWatcher implements TextWatcher {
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
			// Uses >=, so with codeLength 0 any edit, even clearing the field, calls
			// OnClickProceed, which then shows the empty-code dialog.
			if (activity.codeInput.getText().length() >= activity.codeLength) {
				activity.OnClickProceed(null);
			}
		}

		CodeLengthWatcher(
				ChangeUsernameConfirmVerificationCode activity) {
			this.activity = activity;
		}

		final ChangeUsernameConfirmVerificationCode activity;
	}

	static class SmsCodeCallback implements SmsCallback {
		@Override
		public void onSmsReceived() {
			// Reads the code through restoreSmsCode, so it relies on parsedCode already holding
			// the code when this callback fires.
			activity.restoreSmsCode();
		}

		SmsCodeCallback(
				ChangeUsernameConfirmVerificationCode activity) {
			this.activity = activity;
		}

		final ChangeUsernameConfirmVerificationCode activity;
	}

	static class AlertOkListener implements DialogInterface.OnClickListener {
		/**
		 * Does nothing; the AlertDialog button already dismisses the dialog on its own.
		 */
		@Override
		public void onClick(DialogInterface interface1, int i) {
		}

		AlertOkListener(
				ChangeUsernameConfirmVerificationCode activity) {
			this.activity = activity;
		}

		final ChangeUsernameConfirmVerificationCode activity;
	}
}
