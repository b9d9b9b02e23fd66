/*
 * Collects a phone number and a country for sign-up, asks the SDK's messaging service to send an
 * SMS validation, and opens the verification screen on success. When the view is created, the
 * service looks up the country; on error a fixed Sweden entry is used, and neither replaces a
 * country already set. The country picker's result can replace it at any time. Continue, or the
 * keyboard's send or done action, checks the network, parses the number with PhoneNumberUtil
 * against the chosen country, and stores the formatted number and region in fields. A confirmation
 * dialog then calls doRegistration, which reads those fields.
 */
package com.belbelio.android.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.callator.android.R;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.belbelio.android.ui.activity.ConfirmVerificationActivity;
import com.belbelio.android.ui.activity.CountrySelectionActivity;
import com.belbelio.android.util.AnalyticsTracker;
import com.belbelio.android.util.AppPreferences;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.DialogUtils;
import com.belbelio.android.util.ErrorMessages;
import com.belbelio.android.util.NetworkUtils;
import com.belbelio.android.util.ProgressHelper;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaDialog;
import com.belbelio.android.widget.ZalteriaEditText;
import com.belbelio.android.widget.ZalteriaTextView;
import com.zalteria.sdk.android.Callbacks;
import com.zalteria.sdk.android.MessagingService;
import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.calllog.Country;

public class RegistrationFragment extends BaseFragment {

	// =============================================================================================
	// Constants
	// =============================================================================================
	private static final String TAG = RegistrationFragment.class.getSimpleName();

	// Request code
	public static final int REQUEST_CODE_FOR_VERIFICATION_SCREEN = 1;

	// =============================================================================================
	// Member variables
	// =============================================================================================

	// views
	private View mCountryCodeLayout;
	private ZalteriaTextView mTvCountryCode;
	private ImageView mImgCountryCode;
	private ZalteriaEditText mETMobileNumber;
	private ZalteriaButton mBtContinue;

	/**
	 * Null until the country lookup or the picker returns. While it is null, numbers are parsed
	 * without a default region, which PhoneNumberUtil accepts only for input starting with a plus.
	 */
	private Country mSelectedCountry = null;
	/**
	 * Region code, and below it the number, both written by onClickButtonOk and read by the SMS
	 * alert, doRegistration and the verification intent.
	 */
	private String mCountryCode;
	private String mMobileNumber;

	/**
	 * Answering yes to the invalid-number warning continues to the same SMS confirmation that a
	 * valid number gets.
	 */
	private ZalteriaDialog.PositiveListener OnClickDoneInValidNumber = new ZalteriaDialog.PositiveListener() {
		@Override
		public void onClick() {
			showSendSmsAlert();
		}
	};

	/**
	 * OK on the SMS confirmation starts the registration request.
	 */
	ZalteriaDialog.PositiveListener okBtnListerner = new ZalteriaDialog.PositiveListener() {
		@Override
		public void onClick() {
			doRegistration();
		}
	};

	// =============================================================================================
	// View.OnClickListeners
	// =============================================================================================

	private class OnContinueButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			AppUtils.hideKeyboard(mActivity, mETMobileNumber);
			onClickButtonOk();
		}
	}

	/**
	 * The order is network check, then parse, then dialog. For example, "070 123 45 67" with SE
	 * selected is parsed against SE and formatted as "+46701234567", with the region taken from
	 * the parsed number.
	 */
	private void onClickButtonOk() {
		// do registration.
		if (!NetworkUtils.isNetworkAvailable()) {
			DialogUtils.showResourceDialog(getActivity(),
					R.string.WARNING_no_internet_connection,
					R.string.REGISTRATION_error_sign_up_require_internet);
		} else {
			String countryIsoCode = mSelectedCountry != null
					? mSelectedCountry.getCountryCode() : null;
			String phone = mETMobileNumber.getText().toString();
			PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
			// Stays false when parsing throws, so a parse failure always leads to the warning
			// dialog.
			boolean isValidPhoneNumber = false;
			String numberInE164 = null;
			String regionCodeForNumber;
			try {
				Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse(phone,
						countryIsoCode);
				isValidPhoneNumber = phoneNumberUtil.isValidNumber(phoneNumber);
				numberInE164 = phoneNumberUtil.format(phoneNumber,
						PhoneNumberUtil.PhoneNumberFormat.E164);
				// The region comes from the parsed number, so a number typed with another
				// country's plus prefix overrides the selected country.
				regionCodeForNumber = phoneNumberUtil
						.getRegionCodeForNumber(phoneNumber);
			} catch (NumberParseException e) {
				// On a parse failure, the number stays as typed and the region is the selected
				// country's.
				numberInE164 = phone;
				regionCodeForNumber = countryIsoCode;
			}
			if (isValidPhoneNumber) {
				mMobileNumber = numberInE164;
				mCountryCode = regionCodeForNumber;
				showSendSmsAlert();
			} else {
				String message = AppUtils
						.getAppString(R.string.REGISTRATION_phone_number_format_warning);
				String positiveButton = AppUtils
						.getAppString(R.string.COMMON_yes);
				String negiativeButton = AppUtils
						.getAppString(R.string.COMMON_no);
				// Invalid numbers are stored too, so the user can still go ahead.
				mMobileNumber = numberInE164;
				mCountryCode = regionCodeForNumber;
				DialogUtils.showAlertWithButton(mActivity, message,
						positiveButton, OnClickDoneInValidNumber,
						negiativeButton, null);
			}
		}
	}

	/**
	 * The message appends the stored number, so the user sees the E.164 form, or the raw typed
	 * text if parsing failed.
	 */
	private void showSendSmsAlert() {
		String title = AppUtils.getAppString(R.string.APP_name);
		String message = AppUtils
				.getAppString(R.string.REGISTRATION_registration_info_message)
				+ " " + mMobileNumber;

		String positiveButton = AppUtils.getAppString(R.string.COMMON_ok);
		String negiativeButton = AppUtils.getAppString(R.string.COMMON_cancel);
		DialogUtils.buildAndShowDialog(mActivity, title, message,
				positiveButton, okBtnListerner, negiativeButton, null);
	}

	// =============================================================================================
	// Other methods
	// =============================================================================================

	private void doRegistration() {
		// The progress indicator stays up until one of the callbacks dismisses it. The token is
		// read from preferences under "fcm_token", and is empty when none is stored. The mobile
		// number is passed both as the first and as the third argument.
		ProgressHelper.showProgress(mActivity);
		MessagingService service = ZalteriaSdk.getMessagingService();
		String token = AppPreferences.getInstance().getString("fcm_token", "");
		service.requestSmsValidation(mMobileNumber, mCountryCode,
				mMobileNumber, token, new RegistartionCallback());
	}

	private class RegistartionCallback implements Callbacks.VoidCallback {

		/**
		 * Both callback paths post to the UI thread before touching views. On error, the code is
		 * mapped to user text through ErrorMessages.
		 */
		@Override
		public void onError(final int code, String message) {

			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String errMessage = ErrorMessages.getErrorMessage(code);
					ProgressHelper.dismissProgress();
					DialogUtils.showAlert(mActivity, errMessage);
				}
			});
		}

		@Override
		public void onSuccess() {
			// The sign-up event is logged before switching threads, so it is recorded even if the
			// screen goes away.
			AnalyticsTracker.logSignUp("SMS Sent");
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					ProgressHelper.dismissProgress();
					// go to the verification screen
					Intent newIntent = ConfirmVerificationActivity.getIntent(
							mActivity, mMobileNumber, mCountryCode);
					mActivity
					.startActivityForResult(
							newIntent,
							REQUEST_CODE_FOR_VERIFICATION_SCREEN);
				}
			});
		}
	}

	/**
	 * Posted to the UI thread because the identifyCountry callbacks call it. It does nothing while
	 * no country is set. The flag drawable is found by the ISO code, and the label is "+" plus the
	 * ISD code, e.g. "+46" for the fallback.
	 */
	private void updateCountryDetails() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mSelectedCountry != null) {
					mImgCountryCode.setImageResource(AppUtils
							.getDrawableIdByName(mSelectedCountry
									.getCountryCode()));
					mTvCountryCode.setText("+"
							+ mSelectedCountry.getIsdCode());
				}
			}
		});
	}

	// =============================================================================================
	// Inherited override methods
	// =============================================================================================

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// The country picker's returned intent must carry a Country under "country".
		if (resultCode == SelectCountryFragment.INTENT_COUNTRY_SELECT) {
			// A picked country replaces any looked-up one, and a later lookup cannot undo it,
			// because the lookup fills only a null field.
			mSelectedCountry = (Country) intent
					.getSerializableExtra("country");
			updateCountryDetails();
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.registration_mobile_no_screen, null);
		// find view elements.
		// view element for country code chooser.
		mCountryCodeLayout = rootView
				.findViewById(R.id.registration_mobileno_country_code_container);
		mImgCountryCode = (ImageView) rootView.findViewById(R.id.registration_mobileno_country_flag);
		mTvCountryCode = (ZalteriaTextView) rootView.findViewById(R.id.registration_mobileno_country_code);
		// view element for contunie button.
		mBtContinue = (ZalteriaButton) rootView.findViewById(R.id.registration_mobileno_btn_continue);
		// view element for phonenumber edittext.
		mETMobileNumber = (ZalteriaEditText) rootView.findViewById(R.id.registration_mobileno_mobile_number);
		mETMobileNumber.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable editable) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
		// Shows the soft keyboard after 500 ms, and skips it if mActivity is null by then.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mActivity != null) {
					InputMethodManager imm = (InputMethodManager) mActivity
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(mETMobileNumber,
							InputMethodManager.SHOW_IMPLICIT);
				}
			}
		}, 500);


		mCountryCodeLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity,
						CountrySelectionActivity.class);
				// Uses request code 101; the picker's result is handled in onActivityResult by its
				// result code.
				startActivityForResult(intent, 101);
			}
		});

		mBtContinue.setOnClickListener(new OnContinueButtonClickListener());

		mETMobileNumber.requestFocus();
		mETMobileNumber
		.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				// Send and done behave like the Continue button. Other actions return false and
				// are left to the editor.
				if (actionId == EditorInfo.IME_ACTION_SEND
						|| actionId == EditorInfo.IME_ACTION_DONE) {
					AppUtils.hideKeyboard(mActivity, mETMobileNumber);
					onClickButtonOk();
					handled = true;
				}
				return handled;
			}
		});

		
		// On first creation, nothing is shown yet. The country is filled in after
		// the country-by-IP lookup (identifyCountry) returns.
		updateCountryDetails();
		return rootView;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		MessagingService service = ZalteriaSdk.getMessagingService();
		// Both callbacks set the country only when none is chosen yet, so a pick made before the
		// lookup returns is kept. On error, a fixed entry (Sweden, 46, SE) stands in.
		service.identifyCountry(new Callbacks.GenericCallback<Country>() {
			@Override
			public void onError(int code, String message) {
				Country country = new Country();
				country.setName("Sweden");
				country.setIsdCode("46");
				country.setCountryCode("SE");
				if (mSelectedCountry == null) {
					mSelectedCountry = country;
				}
				updateCountryDetails();
				return;
			}

			@Override
			public void onSuccess(Country country) {
				if (mSelectedCountry == null) {
					mSelectedCountry = country;
				}
				updateCountryDetails();
				return;
			}
		});
	}
}
