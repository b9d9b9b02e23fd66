/*
 * Lets the user pick a country and type a new mobile number, checks the number with libphonenumber
 * and asks the Zalteria messaging service to change the account's number. The chosen country is
 * kept in mSelectedCountry. It is filled either by the SDK's country identification when the view
 * is created or by the country picker's result, and Continue does nothing until it is set. A valid
 * number is sent in E.164 form, while an invalid one is sent as typed only after the user confirms
 * a warning dialog. Once the service accepts the change, the pin code screen is opened for a
 * result, and RESULT_OK from it finishes the host activity.
 */
package com.belbelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.callator.android.R;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.belbelio.android.ui.activity.CountrySelectionActivity;
import com.belbelio.android.ui.activity.MyProfilePinCodeActivity;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.DialogUtils;
import com.belbelio.android.util.ErrorMessages;
import com.belbelio.android.util.ProgressHelper;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaDialog;
import com.belbelio.android.widget.ZalteriaEditText;
import com.belbelio.android.widget.ZalteriaTextView;
import com.belbelio.android.widget.animation.RoundButtonDrawables;
import com.zalteria.sdk.android.Callbacks;
import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.calllog.Country;

public class ChangeMobileNumberFragment extends BaseFragment {

	private View mCountryCodeView;
	private ImageView mImgCountryCode;
	private ZalteriaTextView mTvCountryCode;
	/**
	 * Null until identifyCountry answers or the picker returns; onClickContinuueBtn ignores clicks
	 * while it is null.
	 */
	private Country mSelectedCountry = null;
	private ZalteriaButton mBtContinue;
	private ZalteriaEditText mETMobileNumber;
	/**
	 * Used both for the pin code screen and for the country picker; onActivityResult tells the two
	 * apart by result code.
	 */
	private final int REQUEST_CODE_FOR_VERIFICATION_SCREEN = 10;

	/**
	 * Positive action of the invalid-number warning: it submits the raw text with the selected
	 * country's code instead of a parsed region and an E.164 number.
	 */
	private class OnClickDoneInValidNumber implements ZalteriaDialog.PositiveListener {

		private String mCountryCode;
		private String mMobileNumber;

		public OnClickDoneInValidNumber(String countryCode, String mobileNumber) {
			mCountryCode = countryCode;
			mMobileNumber = mobileNumber;
		}

		@Override
		public void onClick() {
			changeMobileNumber(mCountryCode, mMobileNumber);
		}

	}

	/**
	 * Shows a progress indicator that ChangeNumberCallback dismisses on success or on error; the
	 * number is kept in the callback so the pin code screen can receive it.
	 */
	private void changeMobileNumber(String countryIsoCode, String mobileNumber) {
		ProgressHelper.showProgress(mActivity);
		ZalteriaSdk.getMessagingService().changePhoneNumber(mobileNumber, countryIsoCode,
				new ChangeNumberCallback(mobileNumber));
	}

	/*
	 * Click listener for continue button click action. Need to validate entered
	 * mobile number.
	 */
	private void onClickContinuueBtn() {
		// validate the entered mobile number
		if (mSelectedCountry == null) {
			return;
		}
		String selectedCountryCode = mSelectedCountry.getCountryCode();
		String mobileNum = mETMobileNumber.getText().toString();
		PhoneNumberUtil phoneNumUtil = PhoneNumberUtil.getInstance();
		Phonenumber.PhoneNumber parsedNum = null;
		boolean valid = false;
		String formattedNumber = null;
		String isoCode = null;
		try {
			// The selected country code is the default region for text without a leading plus, so
			// with region SE the text 0701234567 is formatted as +46701234567 by the steps below.
			// A parse failure leaves valid false and goes to the warning dialog.
			parsedNum = phoneNumUtil.parse(mobileNum, selectedCountryCode);
			valid = phoneNumUtil.isValidNumber(parsedNum);
			formattedNumber = phoneNumUtil.format(parsedNum, PhoneNumberUtil.PhoneNumberFormat.E164);
			// The region comes from the parsed number itself, so text starting with another
			// country's plus prefix yields that country's code rather than the selected one.
			isoCode = phoneNumUtil.getRegionCodeForNumber(parsedNum);
		} catch (NumberParseException e) {
			// Since we do not use invalid formatted number, just ignore
		}

		if (valid) {
			changeMobileNumber(isoCode, formattedNumber);
		} else {
			String format_warring = AppUtils.getAppString(R.string.PROFILE_CHANGEPHONE_phone_number_format_warning);
			String yes = AppUtils.getAppString(R.string.COMMON_yes);
			String no = AppUtils.getAppString(R.string.COMMON_no);
			// The unparsed text and the selected code are captured here so the dialog's yes button
			// sends exactly what was entered.
			OnClickDoneInValidNumber doneCallback = new OnClickDoneInValidNumber(selectedCountryCode, mobileNum);
			// The no button has no listener, so declining only closes the dialog.
			DialogUtils.showAlertWithButton(mActivity, format_warring, yes, doneCallback, no, null);
		}

	}

	private void updateCountryDetails() {

		// Posted to the UI thread because this also runs from the SDK callbacks in onViewCreated;
		// with no country selected nothing changes.
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (mSelectedCountry != null) {
					mImgCountryCode.setImageResource(
							AppUtils.getDrawableIdByName(mSelectedCountry.getCountryCode()));
					// Shows the dialling prefix, for example +46 for an ISD code of 46, next to a
					// flag drawable looked up by the country code's name.
					mTvCountryCode.setText("+" + mSelectedCountry.getIsdCode());
				}

			}
		});

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A country-picker result carries a Country under "country". It is matched on the result
		// code alone, whatever the request code was.
		if (resultCode == SelectCountryFragment.INTENT_COUNTRY_SELECT) {
			mSelectedCountry = (Country) data
					.getSerializableExtra("country");
			updateCountryDetails();
		} else if (requestCode == REQUEST_CODE_FOR_VERIFICATION_SCREEN && resultCode == Activity.RESULT_OK) {
			// The pin code screen reported success, so the host activity is closed.
			mActivity.finish();
		}
	}

	/**
	 * Result handler for changePhoneNumber; both outcomes move their UI work to the UI thread and
	 * dismiss the progress shown by changeMobileNumber.
	 */
	private class ChangeNumberCallback implements Callbacks.VoidCallback {
		private String mMobileNumber;

		private ChangeNumberCallback(String mobileNum) {
			mMobileNumber = mobileNum;
		}

		@Override
		public void onError(final int errorCode, String errorMessage) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The alert text comes from ErrorMessages for the error code, not from the
					// message the service passed in.
					String errorMessage = ErrorMessages.getErrorMessage(errorCode);
					ProgressHelper.dismissProgress();
					DialogUtils.showAlert(mActivity, errorMessage);
				}
			});
		}

		@Override
		public void onSuccess() {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ProgressHelper.dismissProgress();
					// jump to verification code screen
					Intent intent = new Intent(mActivity, MyProfilePinCodeActivity.class);
					intent.putExtra(MyProfilePinCodeActivity.MOBILE_NUMBER, mMobileNumber);
					// RESULT_OK from this screen comes back to onActivityResult and finishes the
					// host activity.
					startActivityForResult(intent, REQUEST_CODE_FOR_VERIFICATION_SCREEN);
				}
			});

		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_change_mobile_number, null);
		mCountryCodeView = view.findViewById(R.id.ll_country_code);
		mImgCountryCode = (ImageView) view.findViewById(R.id.img_country_flag);
		mTvCountryCode = (ZalteriaTextView) view.findViewById(R.id.tv_country_code);
		mBtContinue = (ZalteriaButton) view.findViewById(R.id.btn_continue);
		RoundButtonDrawables rbdrawable = new RoundButtonDrawables(mActivity);
		AppUtils.setBackgroundCompat(mBtContinue, rbdrawable.getButtonDrawable());
		mETMobileNumber = (ZalteriaEditText) view.findViewById(R.id.tv_mobile_number);
		mETMobileNumber.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		mCountryCodeView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent countySelection = new Intent(mActivity, CountrySelectionActivity.class);
				// The picker is started with the verification request code. onActivityResult tells
				// the two apart by result code INTENT_COUNTRY_SELECT.
				startActivityForResult(countySelection, REQUEST_CODE_FOR_VERIFICATION_SCREEN);
			}
		});

		mBtContinue.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onClickContinuueBtn();
			}
		});

		// Fills the country row when mSelectedCountry is already set, for example when the view is
		// rebuilt; on first creation it is still null and this does nothing.
		updateCountryDetails();
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		updateHomeUpWithIcon(AppUtils.getAppResources().getDrawable(R.drawable.statusbar_icon));
		// Getting default country details
		ZalteriaSdk.getMessagingService().identifyCountry(new Callbacks.GenericCallback<Country>() {

			@Override
			public void onError(int errorCode, String errorMessage) {
				// When identification fails, Sweden with ISD code 46 and country code SE becomes
				// the default country.
				Country country = new Country();
				country.setName("Sweden");
				country.setIsdCode("46");
				country.setCountryCode("SE");
				// Assigned only while still null, so a country already chosen in the picker before
				// this callback arrives is kept.
				if (mSelectedCountry == null) {
					mSelectedCountry = country;
				}
				updateCountryDetails();
			}

			@Override
			public void onSuccess(Country country) {
				if (mSelectedCountry == null) {
					mSelectedCountry = country;
				}
				updateCountryDetails();
			}
		});
	}

}
