/*
 * Lets the user enter a new mobile number as username, paired with a country chosen on a scrolling
 * wheel. onCreate shows an empty container layout and starts LoadCountriesTask. initViews then
 * inflates the real form into that container and builds the wheel from countries, preselecting the
 * entry whose ISO matches countryIso. A finished wheel scroll updates selectedCountry and the dial
 * code label through CountryWheelListener. OnClickDone checks for input and connectivity, formats
 * the number with the selected dial code in resolveNumber, and only on success starts
 * VerifyUsernameTask.
 */
package com.callator.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.EditText;
import android.widget.TextView;

import com.callator.android.model.Country;
import com.callator.android.util.ActivityHelper;
import com.callator.android.util.ConnectivityHelper;
import com.callator.android.util.ContactFormatter;
import com.belbelio.android.util.Logger;
import com.callator.android.util.Preferences;
import com.callator.android.util.ThumbnailCache;
import com.callator.android.widget.wheel.OnWheelScrollListener;
import com.callator.android.widget.wheel.WheelView;
import com.callator.android.widget.wheel.adapters.ArrayWheelAdapter;

import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.pjsip.android.UAStateReceiver;

public class ChangeUsernameActivity extends Activity {

	static final String TAG = ChangeUsernameActivity.class.getSimpleName();
	Preferences sessionStore;
	Resources resources;
	private String currentUsername;
	/**
	 * Raw list of Country objects; wheel positions index straight into it, so its order must match
	 * the names given to countryAdapter.
	 */
	ArrayList countries;
	private WheelView countryWheel;
	/**
	 * Set either by initCountryWheel when countryIso matches or by a finished wheel scroll;
	 * resolveNumber dereferences it, so one of those must have happened before Done is pressed.
	 */
	Country selectedCountry;
	TextView isdCodeText;
	private ArrayWheelAdapter countryAdapter;
	private EditText mobileNumberInput;
	private AsyncTask verifyTask = null;
	ActivityHelper appHelper = null;
	private boolean networkAvailable = false;
	/**
	 * Outputs of resolveNumber: formattedNumber, numberCountryIso and dialCode describe a usable
	 * number only while numberResolved is true.
	 */
	String formattedNumber;
	String numberCountryIso;
	/**
	 * Read once in initCountryWheel to preselect a wheel entry; null skips the preselection.
	 */
	String countryIso;
	String dialCode;
	private boolean numberResolved = false;

	/**
	 * Show alert dialog with a message and an OK button.
	 *
	 * @param message
	 *            message to display
	 */
	final void showMessageDialog(final String message) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(message);
		dialog.setPositiveButton(resources.getString(R.string.ok_button), new MessageOkListener(this));

		dialog.show();
	}

	/** Called when initializing the view. */
	final void initViews() {
		Logger.info(TAG, "Initializing view");
		// If the container is missing, the layout is inflated without a parent and is not
		// attached, so the findViewById calls below find nothing and initCountryWheel returns
		// early.
		ViewGroup container = (ViewGroup) findViewById(R.id.empty_container);
		if (container == null) {
			Logger.warn(TAG, "mContainerView was NULL");
		}
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.change_username, container);
		Logger.info(TAG, "Inlated layout");
		isdCodeText = (TextView) findViewById(R.id.country_isdcode);
		mobileNumberInput = (EditText) findViewById(R.id.mobile_number_value);
		countryWheel = (WheelView) findViewById(R.id.country_list);
		// Must run after countries has been filled, since the wheel adapter and the ISO search
		// both read it.
		initCountryWheel();
	}

	private void initCountryWheel() {
		Logger.info(TAG, "initCountryWheel");
		if (countryWheel == null) {
			Logger.warn(TAG, "countryWheel was NULL");
			return;
		}

		// Wheel labels come from the same countries list, so item i on the wheel is
		// countries.get(i).
		countryAdapter = new ArrayWheelAdapter(this, ThumbnailCache.getCountryNames(countries));
		countryAdapter.setTextSize(24);
		countryWheel.setViewAdapter(countryAdapter);
		countryWheel.setVisibleItems(3);
		// Linear, case-insensitive search: the first match wins, and an unmatched ISO leaves the
		// wheel on its default item and selectedCountry unchanged.
		if (countryIso != null) {
			for (int index = 0; index < countries.size(); index++) {
				if (countryIso.equalsIgnoreCase(((Country) countries.get(index)).getIso())) {
					selectedCountry = (Country) countries.get(index);
					countryWheel.setCurrentItem(index);
					String code = selectedCountry.getDialCode();
					// Dial codes may be stored with or without a plus; for example 44 is shown as
					// +44, while +44 is left as it is.
					if (!code.contains("+")) {
						code = "+" + code;
					}
					isdCodeText.setText(code);
					break;
				}
			}
		}
		countryWheel.setInterpolator(new AnticipateOvershootInterpolator());
		// wheelListener is a field initializer, so it already exists when this runs during
		// initViews.
		countryWheel.addScrollingListener(wheelListener);
	}

	/**
	 * Receives selected country after choosing the country from the list.
	 */
	OnWheelScrollListener wheelListener = new CountryWheelListener(this);

	/**
	 * Get selected country.
	 *
	 * @return the object of the selected country.
	 */
	final Country getSelectedCountry() {
		// Relies on the wheel index and the countries list sharing the same order, as set up in
		// initCountryWheel.
		int pos = countryWheel.getCurrentItem();
		return (Country) countries.get(pos);
	}

	private void resolveNumber() {
		// The local dialCode shadows the field; the field is updated only after formatting
		// succeeds.
		String country = selectedCountry.getIso();
		String dialCode = selectedCountry.getDialCode();
		formattedNumber = mobileNumberInput.getText().toString();
		// Reset first so that a failed attempt never leaves an earlier result marked as resolved.
		numberResolved = false;
		try {
			// On SocketTimeoutException, formattedNumber keeps the raw input, numberResolved stays
			// false and the no-network dialog is shown instead.
			formattedNumber = ContactFormatter.formatNumber(this, formattedNumber, dialCode);
			this.dialCode = dialCode;
			numberCountryIso = country;
			numberResolved = true;
		} catch (SocketTimeoutException e1) {
			e1.printStackTrace();
			ConnectivityHelper.showNoNetworkDialog(this);
		}
	}

	int requestCode = 1111;

	private void showEmptyUsernameDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(R.string.enter_new_username).setPositiveButton(resources.getString(R.string.ok_button),
			new EmptyUsernameOkListener(this));
		AlertDialog resultDialog = dialog.create();
		resultDialog.show();
	}

	public void OnClickCancel(View view) {
		Logger.info(TAG, "Cancel button clicked.");
		finish();
	}

	public void OnClickDone(View view) {
		Logger.info(TAG, "Procced clicked");
		// Only emptiness is checked here; any content, even spaces, goes on to the network check.
		if (mobileNumberInput.getText().toString().length() < 1) {
			showEmptyUsernameDialog();
		}
		else {
			networkAvailable = ConnectivityHelper.isConnected(this);
			if (!networkAvailable) {
				ConnectivityHelper.showNoNetworkDialog(this);
			}
			else {
				// resolveNumber shows its own dialog on timeout, so a false numberResolved needs
				// no further handling here.
				resolveNumber();
				if (numberResolved) {
					verifyTask = new VerifyUsernameTask(this);
					verifyTask.execute(new String[0]);
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any request code is accepted; a RESULT_OK from a started activity is forwarded to this
		// activity's caller and closes it.
		if (resultCode == Activity.RESULT_OK) {
			setResult(Activity.RESULT_OK);
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		appHelper = new ActivityHelper(this);
		sessionStore = new Preferences(this);
		resources = getResources();
		// Needs sessionStore, which is why it is created just above.
		currentUsername = sessionStore.getSession().getUsername();
		setContentView(R.layout.change_username_empty_layout);
		Logger.info(TAG, "Setting empty layout");
		// Starts loading the country list; initViews reads that list, so building the form depends
		// on this task.
		new LoadCountriesTask(this).execute(new String[0]);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is cleared before moving back, so only the first resume after it is set sends
		// the task to the background.
		if (UAStateReceiver.isFromBackground) {
			UAStateReceiver.isFromBackground = false;
			moveTaskToBack(true);
		}
	}

	/**
	 * Receives selected country after choosing the country from the list.
	 */
	static class CountryWheelListener implements OnWheelScrollListener {

		CountryWheelListener(ChangeUsernameActivity activity) {
			this.activity = activity;
		}

		// On wheel scroll started.
		@Override
		public void onScrollingStarted(WheelView wheel) {
		}

		// On wheel scroll finished.
		@Override
		public void onScrollingFinished(WheelView wheel) {
			// Runs only when a scroll finishes, so intermediate wheel positions never change
			// selectedCountry or the label.
			activity.selectedCountry = activity.getSelectedCountry();
			String code = activity.selectedCountry.getDialCode();
			if (!code.contains("+")) {
				code = "+" + code;
			}
			activity.isdCodeText.setText(code);
		}

		final ChangeUsernameActivity activity;
	}

	static class EmptyUsernameOkListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int n) {
			// Cancelling closes the dialog and returns to the form; no state changes.
			dialog.cancel();
		}

		EmptyUsernameOkListener(ChangeUsernameActivity activity) {
			this.activity = activity;
		}

		final ChangeUsernameActivity activity;
	}

	static class MessageOkListener implements DialogInterface.OnClickListener {
		/**
		 * Does nothing; the AlertDialog button already dismisses the dialog on its own.
		 */
		@Override
		public void onClick(DialogInterface interface1, int i) {
		}

		MessageOkListener(ChangeUsernameActivity activity) {
			this.activity = activity;
		}

		final ChangeUsernameActivity activity;
	}
}
