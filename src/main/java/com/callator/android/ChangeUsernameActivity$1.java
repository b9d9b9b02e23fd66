package com.callator.android;

import com.callator.android.widget.wheel.OnWheelScrollListener;
import com.callator.android.widget.wheel.WheelView;

/**
 * Receives selected country after choosing the country from the list.
 */
class ChangeUsernameActivity$1 implements OnWheelScrollListener {

	ChangeUsernameActivity$1(ChangeUsernameActivity activity) {
		this.activity = activity;
	}

	// On wheel scroll started.
	@Override
	public void onScrollingStarted(WheelView wheel) {
	}

	// On wheel scroll finished.
	@Override
	public void onScrollingFinished(WheelView wheel) {
		// Reads the wheel only when scrolling stops, so selectedCountry and the label change once
		// per scroll, not for each item passed.
		activity.selectedCountry = activity.getSelectedCountry();
		String code = activity.selectedCountry.getDialCode();
		// Same plus-prefix rule as the preselection, e.g. "1" becomes "+1".
		if (!code.contains("+")) {
			code = "+" + code;
		}
		activity.isdCodeText.setText(code);
	}

	final ChangeUsernameActivity activity;
}
