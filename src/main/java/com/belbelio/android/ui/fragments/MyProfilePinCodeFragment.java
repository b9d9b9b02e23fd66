/*
 * Shows the new number from the arguments and reads the code from a text field. Both the confirm
 * button and the keyboard's Done or Send action hide the keyboard and call sendPinCode. That
 * method shows progress and passes the code, with a fresh PinCodeCallback, to the SDK. The
 * callback posts its work to the UI thread, dismisses the progress and either shows the mapped
 * error or finishes the host.
 */
package com.belbelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.callator.android.R;
import com.belbelio.android.ui.activity.MyProfilePinCodeActivity;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.DialogUtils;
import com.belbelio.android.util.ErrorMessages;
import com.belbelio.android.util.ProgressHelper;
import com.belbelio.android.widget.ZalteriaButton;
import com.zalteria.sdk.android.Callbacks;
import com.zalteria.sdk.android.ZalteriaSdk;

/**
 * Takes the code sent for a change of mobile number (argument MOBILE_NUMBER names the new number)
 * and has the SDK verify it. On success the host gets RESULT_OK and finishes, which closes the
 * change-number screen as well.
 */
public class MyProfilePinCodeFragment extends BaseFragment {

	private EditText mEtPinCode;

	private class PinCodeCallback implements Callbacks.VoidCallback {

		@Override
		public void onError(final int errorCode, String errorMessage) {
			// UI work is posted with runOnUiThread. When mActivity is null the result is dropped
			// and the progress is not dismissed here.
			if (mActivity != null) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ProgressHelper.dismissProgress();
						// The SDK's numeric error code is turned into display text by
						// ErrorMessages.
						DialogUtils.showAlert(mActivity, ErrorMessages.getErrorMessage(errorCode));
					}
				});
			}
		}

		@Override
		public void onSuccess() {
			if (mActivity != null) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ProgressHelper.dismissProgress();
						mActivity.setResult(Activity.RESULT_OK);
						mActivity.finish();
					}
				});
			}
		}
	}

	/**
	 * An empty code raises an alert and makes no SDK call.
	 */
	private void sendPinCode() {
		// Trimming makes a code of only spaces count as empty, e.g. "  " gives "" and takes the
		// alert branch.
		String pinCode = mEtPinCode.getText().toString().trim();
		if (TextUtils.isEmpty(pinCode)) {
			DialogUtils.showAlert(mActivity, AppUtils.getAppString(R.string.reg_validation_alert_empty_validation));
		} else {
			ProgressHelper.showProgress(mActivity);
			ZalteriaSdk.getMessagingService().verifyNumberChangeCode(pinCode, new PinCodeCallback());
		}
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.my_profile_pin_code_fragment, null);
		TextView mobileNumber = (TextView) view.findViewById(R.id.pin_code_mobile_number);
		mEtPinCode = (EditText) view.findViewById(R.id.pin_code_edittext);
		ZalteriaButton confirmButton = (ZalteriaButton) view.findViewById(R.id.pin_code_btn_confirm);

		Bundle arguments = getArguments();
		if (arguments != null) {
			// Without arguments, the number label keeps whatever text the layout gives it.
			mobileNumber.setText(arguments.getString(MyProfilePinCodeActivity.MOBILE_NUMBER));
		}

		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtils.hideKeyboard(mActivity, mEtPinCode);
				sendPinCode();
			}
		});
		mEtPinCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returning true consumes only Done and Send. Other actions return false, so the
				// editor's default handling still applies.
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEND) {
					AppUtils.hideKeyboard(mActivity, mEtPinCode);
					sendPinCode();
					return true;
				}
				return false;
			}
		});
		return view;
	}
}
