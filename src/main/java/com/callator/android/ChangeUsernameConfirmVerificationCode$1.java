package com.callator.android;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.View;

/**
 * Countdown tick that updates the label and reposts itself each second until the time is up.
 */
class ChangeUsernameConfirmVerificationCode$1 implements Runnable {
	@Override
	public void run() {
		// E.g. 59500 ms left gives 59 seconds and 0 minutes.
		activity.remainingMillis = activity.expiryTime - SystemClock.uptimeMillis();
		long totSeconds = activity.remainingMillis / 1000;
		activity.remainingSeconds = (int) (totSeconds % 60);
		// Minutes within the hour, e.g. 125 s gives 2 minutes and 5 seconds. Only the seconds are
		// shown.
		activity.remainingMinutes = (int) (totSeconds % 3600 / 60);

		// Seconds below 10 get a leading zero, e.g. "05 s". Both minute branches show the same
		// text.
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
			activity.canResend = true;
			activity.voiceButton
				.setBackgroundResource(R.drawable.btn_background_green_rnd_button);
			activity.voiceButton.setTextColor(Color.WHITE);
			activity.countdownText.setTextColor(Color.BLACK);
			activity.voiceButton.setText(R.string.code_button_clickable);
			activity.countdownText.setVisibility(View.INVISIBLE);
		} else {
			activity.handler.postDelayed(this, 1000);
		}
	}

	ChangeUsernameConfirmVerificationCode$1(
		ChangeUsernameConfirmVerificationCode activity) {
		this.activity = activity;
	}

	final ChangeUsernameConfirmVerificationCode activity;
}
