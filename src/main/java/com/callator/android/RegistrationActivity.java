/*
 * Runs phone number sign-up. On create it checks connectivity, builds the form once, and fills in
 * the default country's dialing code and flag plus any number the device reports. It then starts a
 * config task or a flag task in the background. The user may pick another country through
 * CountryActivity, and its result overrides the dialing and ISO codes used later. Pressing proceed
 * validates and normalises the number, stores it in the account preferences, runs ProceedTask and
 * registers an SMS receiver. The nested helper classes keep a reference back to the activity and
 * call its package-private methods. startMainTab marks the user registered and replaces this
 * screen with the main tabs.
 */
package com.callator.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Telephony;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.callator.android.broadcast.SMSReceiver;
import com.callator.android.model.Country;
import com.callator.android.util.ActivityHelper;
import com.callator.android.util.AppStateManager;
import com.callator.android.util.CallIntentFactory;
import com.callator.android.util.ConnectivityHelper;
import com.callator.android.util.ContactFormatter;
import com.callator.android.util.DeviceInfo;
import com.belbelio.android.util.Logger;
import com.callator.android.util.Preferences;
import com.callator.android.util.RegisterRequest;
import com.callator.android.util.UrlBuilder;

import java.io.File;
import java.net.SocketTimeoutException;

public class RegistrationActivity extends AbstractRegistrationActivity {

	// ------------------------- Constants ----------------------------

	static final String TAG = RegistrationActivity.class.getSimpleName();
	/**
	 * Static, so fetched text outlives any one instance; onClickWhyWeAsk shows it directly once it
	 * is set, otherwise it starts WhyWeAskTask.
	 */
	static String whyWeAskText;
	private static boolean registrationInProgress = false;

	// ------------------------- Data ----------------------------

	Resources resources;
	Preferences preferenceStore;
	ActivityHelper sessionHelper;
	/**
	 * Created in onCreate; updateView asks it for the default country held in the preferences.
	 */
	RegisterRequest registrationData = null;

	// Views
	private ImageView countryFlag;
	private TextView countryIsoCode;

	private TextView agreementTextView;

	EditText mobileNumberInput;

	/**
	 * Created on the first proceed that passes validation and network checks; the null check stops
	 * a second registration, and the reference lets back and destroy unregister it.
	 */
	private SMSReceiver smsReceiver;

	// ------------------------- Fields ----------------------------

	boolean viewInitialized = false;	//setting default to false
	/**
	 * Raw text read by validateMobileNumber; updateView writes it back into the input over the
	 * device-reported number.
	 */
	String mobileNumber;
	String pendingCode;

	String errorTryAgainMessage;
	String android23ErrorMessage;
	private ProceedTask proceedTask;
	private FlagsTask flagsTask;
	private WhyWeAskTask whyWeAskTask;
	private CountryFlagTask countryFlagTask;
	ConfigTask configTask;

	/**
	 * Country shown in the country box: the default from registrationData, or the one returned by
	 * CountryActivity.
	 */
	Country selectedCountry = null;

	private boolean networkAvailable = false;

	boolean hideAgreement = false;
	/**
	 * When non-null, replaces the selected country's dialing code in the country box and is passed
	 * to ContactFormatter when saving. Set by the country picker or by parsing an international
	 * number in onClickProceed.
	 */
	String dialingCodeOverride = null;
	/**
	 * ISO region paired with dialingCodeOverride; passed as the default region when a number
	 * starting with "+" or "00" is parsed.
	 */
	String countryCodeOverride = null;
	/**
	 * When true (the default), flags come from bundled drawables and ConfigTask runs at start;
	 * otherwise flags are image files in a directory and CountryFlagTask runs.
	 */
	private boolean useResourceFlags = true;

	/**
	 * Shows msg with an OK button whose listener receives code.
	 */
	private void showMessage(String msg, final int code) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg);
		builder.setPositiveButton(resources.getString(R.string.ok_button), new MessageOkListener(this, code));

		builder.show();
	}
	/**
	 * Reads "<iso in lower case>.png" from folderPath, e.g. "DE" with "/x/flags" reads
	 * "/x/flags/de.png". If that file is missing, "do" tries "do_flag.png" and every other code
	 * tries "unknown.png". When the fallback file is also missing, the image view keeps its
	 * current picture. An exception, such as one from a null code, shows the bundled unknown
	 * drawable instead.
	 */
	private void setFlagImage(String selectedCountryCode, String folderPath) {
		String resourceName = null;
		try {

			resourceName = selectedCountryCode.toLowerCase();
			Logger.log(TAG, "resourceName == " + resourceName);
			File img_file = new File(folderPath+"/"+resourceName+".png");
			if (img_file.isFile()) {
				Bitmap bitmap = BitmapFactory.decodeFile(img_file.getAbsolutePath());
				countryFlag.setImageBitmap(bitmap);
			} else {
				if (resourceName.equals("do")) {
					File fallbackFile = new File(folderPath+"/do_flag.png");
					if (fallbackFile.isFile()) {
						Bitmap bitmap = BitmapFactory.decodeFile(fallbackFile.getAbsolutePath());
						countryFlag.setImageBitmap(bitmap);
					}
				} 
				else {
					File fallbackFile = new File(folderPath+"/unknown.png");
					if (fallbackFile.isFile()) {
						Bitmap bitmap = BitmapFactory.decodeFile(fallbackFile.getAbsolutePath());
						countryFlag.setImageBitmap(bitmap);
					}
				}
			}

		} catch (SecurityException e) {
			countryFlag.setImageResource(R.drawable.unknown);
			Logger.log(TAG, "SecurityException : No filed found for resourceName "+resourceName);
		} catch (Exception e) {
			countryFlag.setImageResource(R.drawable.unknown);
			Logger.log(TAG, "NoSuchFieldException : No filed found for resourceName "+resourceName);
		}

	}

	/**
	 * Only when comingFromCountryActivity is true are the country box and number filled in;
	 * onCreate passes true. The agreement line is updated on every call.
	 */
	final void updateView(boolean comingFromCountryActivity) {
		if (!viewInitialized) {
			Logger.log(TAG, "Initializing view");
			viewInitialized = true;//setting to true
			setContentView(R.layout.registration);

			// Country box.
			countryFlag = (ImageView) findViewById(R.id.country_flag);
			countryIsoCode = (TextView) findViewById(R.id.country_isocode);

			// Number box.
			mobileNumberInput = (EditText) findViewById(R.id.mobile_number_value);

			// Accept terms link.
			agreementTextView = (TextView) findViewById(R.id.accept_agreement_textView);
		}

		if (hideAgreement) {
			agreementTextView.setVisibility(View.INVISIBLE);
		} else {
			setAgreementText();
		}

		if (comingFromCountryActivity == true) {
			// A null default country leaves the country box as laid out, but the number is still
			// prefilled below.
			selectedCountry = registrationData.getDefaultCountry(preferenceStore);
			if (selectedCountry != null) {
				countryIsoCode.setText(dialingCodeOverride == null ? selectedCountry.getDialingCode() : dialingCodeOverride);
				String countryFlagsDirPath = preferenceStore.account().getFlagsDirectory();
				// A non-null flags directory in the account preferences counts as available; it is
				// only consulted when useResourceFlags is false.
				boolean doesCountryFlagDirExists = countryFlagsDirPath != null ? true
						: false;
				if (useResourceFlags) {
					// With an override, the ISO code is derived from the dialing code through
					// CallIntentFactory, so the flag matches the code shown in the box.
					setFlagFromResource(dialingCodeOverride == null ? selectedCountry.getIsoCode() : CallIntentFactory.toIsoCode(dialingCodeOverride));
				} else {
					if (doesCountryFlagDirExists) {
						setFlagImage(dialingCodeOverride == null ? selectedCountry.getIsoCode() : CallIntentFactory.toIsoCode(dialingCodeOverride), countryFlagsDirPath);
					} else {
						setFlagFromResource(dialingCodeOverride == null ? selectedCountry.getIsoCode() : CallIntentFactory.toIsoCode(dialingCodeOverride));
					}
				}
			}
			// The device-reported number is set first, and mobileNumber then overwrites it, so a
			// number the user already entered takes precedence.
			String defaultUserNumber = DeviceInfo.getPhoneNumber(getApplicationContext());

			if (defaultUserNumber != null) {
				mobileNumberInput.setText(defaultUserNumber);
			}
			if (mobileNumber != null) {
				mobileNumberInput.setText(mobileNumber);
			}
			// If we have no mobile number -> show the keyboard, set focus to mobile number.
			if (mobileNumberInput.getText().toString().trim().length() == 0) {
				mobileNumberInput.requestFocus();
				// The keyboard is opened 200 ms after focus is requested, from
				// ShowKeyboardTask.
				mobileNumberInput.postDelayed(new ShowKeyboardTask(this), 200L);
			} else {
				// Puts the cursor after the prefilled number.
				mobileNumberInput.setSelection(mobileNumberInput.getText().length());
			}

		}
	}
	/**
	 * CountryFlagTask receives the density name and the stored flags version, both as strings.
	 */
	private void fetchCountryFlagInfo() {
		String densityname = getDensityName();
		long version = preferenceStore.account().getFlagsVersion();
		countryFlagTask = new CountryFlagTask(this);
		countryFlagTask.execute(densityname, String.valueOf(version));
		
	}
	/**
	 * Same dialog as showMessage, but OK closes the activity through FinishOnOkListener.
	 */
	final void showMessageAndFinish(final String s) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(s);
		builder.setPositiveButton(resources.getString(R.string.ok_button), new FinishOnOkListener(this));
		builder.show();

	}
	/**
	 * The flags directory is "<external storage>/<app name>/"; FlagsTask receives the density name
	 * first, then that path.
	 */
	final void loadFlagsFromStorage() {
		// Start storedFlags.
		String folderName = getResources().getString(R.string.app_name);
		String flagsDir = Environment.getExternalStorageDirectory() + "/" + folderName + "/";
		flagsTask = new FlagsTask(this);
		String densityName = getDensityName();
		flagsTask.execute(densityName, flagsDir);
	}

	/**
	 * getIdentifier returns 0 when no drawable of that name exists in package
	 * "com.callator.android", which selects the fallbacks below.
	 */
	private void setFlagFromResource(String selectedCountryCode) {

		String resourceName = null;
		try {

			// Look up the flag drawable by name
			resourceName = selectedCountryCode.toLowerCase();
			Logger.log(TAG, "resourceName == " + resourceName);
			int resourceID = resources.getIdentifier(resourceName, "drawable", "com.callator.android");

			if (resourceID != 0) {
				countryFlag.setImageResource(resourceID);
			} else {

				// "do" is a Java keyword, so no R field can carry that name and the Dominican flag
				// uses "do_flag"; every other missing code shows the unknown flag.
				if (resourceName.equals("do")) {
					int doFlagID = resources.getIdentifier("do_flag", "drawable", "com.callator.android");
					countryFlag.setImageResource(doFlagID);

				} else {

					// Unknown Flag.
					countryFlag.setImageResource(R.drawable.unknown);
				}
			}

		} catch (SecurityException e) {
			countryFlag.setImageResource(R.drawable.unknown);
			Logger.log(TAG, "SecurityException : No filed found for resourceName "+resourceName);
		} catch (Exception e) {
			countryFlag.setImageResource(R.drawable.unknown);
			Logger.log(TAG, "NoSuchFieldException : No filed found for resourceName "+resourceName);
		}

	}

	/**
	 * Maps densityDpi to "LDPI", "MDPI" or "HDPI"; any other density, such as xhdpi, keeps the
	 * "MDPI" default.
	 */
	private String getDensityName() {
		String density = "MDPI"; 
		DisplayMetrics metrics=new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		if(metrics.densityDpi==DisplayMetrics.DENSITY_HIGH) {
			density = "HDPI";
		}else if(metrics.densityDpi==DisplayMetrics.DENSITY_LOW) {
			density = "LDPI";
		}else if(metrics.densityDpi==DisplayMetrics.DENSITY_MEDIUM) {
			density = "MDPI";
		} 
		return density;
	}

	/**
	 * AlertOkListener's onClick is empty, so OK only closes the dialog.
	 */
	private void showAlert(String alert) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(alert);
		builder.setPositiveButton(resources.getString(R.string.ok_button), new AlertOkListener(this));

		builder.show();
	}
	private void startCountryActivity() {
		Logger.log(TAG, "startCountryActivity");

		Intent intent = new Intent(this, CountryActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		// Request code 1 is the one onActivityResult matches to read the chosen country.
		startActivityForResult(intent, 1);

		// Fades the picker in while this screen holds, since FLAG_ACTIVITY_NO_ANIMATION suppresses
		// the default transition.
		overridePendingTransition(R.anim.fade, R.anim.hold);
	}
	/**
	 * Expects the string to enclose the link text in one pair of "##". Example: "Accept ##terms##
	 * now" gives start 7 and end 14. Once both markers are removed the text reads "Accept terms
	 * now". Removing the opening marker shifts the closing index left by two, so end becomes 12
	 * and the spans cover "terms".
	 */
	private void setAgreementText() {
		String agreementText = resources.getString(R.string.registration_agreement);
		int end = agreementText.lastIndexOf("##");
		int start = agreementText.indexOf("##");
		agreementText = agreementText.replaceAll("##", "");
		end = end-2;
		agreementTextView.setText(agreementText,  TextView.BufferType.SPANNABLE);
		// Without LinkMovementMethod the ClickableSpan would not receive taps.
		agreementTextView.setMovementMethod(LinkMovementMethod.getInstance());
		// Style the text that was enclosed in "##" markers as a link
		Spannable newtext = (Spannable) agreementTextView.getText();
		newtext.setSpan(new ForegroundColorSpan(resources.getColor(R.color.blue_dark)), start, end, 0);
		newtext.setSpan(new StyleSpan(Typeface.BOLD), start, end, 0);
		newtext.setSpan(new UnderlineSpan(), start, end, 0);
		newtext.setSpan(agreementSpan, start, end, 0);
		agreementTextView.setText(newtext);
	}
	/**
	 * Rejects only an empty input; whitespace or a malformed number passes. It also stores the raw
	 * text in mobileNumber for updateView.
	 */
	private boolean validateMobileNumber() {
		mobileNumber = mobileNumberInput.getText().toString();
		if (mobileNumber.length() == 0) {
			// Enter mobile number
			showAlert(getString(R.string.enter_mobile_number));
			return false;
		}
		return true;

	}
	/**
	 * Stores the number formatted for dialingCodeOverride. If it differs from the registered
	 * number, the registered number is cleared. A timeout while formatting clears the whole
	 * account store.
	 */
	private void saveMobileNumber() {
		String number = mobileNumberInput.getText().toString();
		try {
			String contactNumberFormatted =ContactFormatter.formatNumber(RegistrationActivity.this, number, dialingCodeOverride);
			// The previously registered number stays only if the new formatted number matches it.
			if (!contactNumberFormatted.equals(preferenceStore.account().getRegisteredNumber())) {
				preferenceStore.account().setRegisteredNumber(null);
			}
			//store on preference
			preferenceStore.account().setMobileNumber(contactNumberFormatted);
		} catch (SocketTimeoutException e) {
			clearSession();
			e.printStackTrace();
		}
	}
	/**
	 * Single span instance, attached by setAgreementText each time the agreement text is rebuilt.
	 */
	ClickableSpan agreementSpan = new AgreementLinkSpan(this);

	/**
	 * Reached through AgreementLinkSpan. Logs an analytics event, then opens the agreement only
	 * when a network is available, because its content is loaded from a URL.
	 */
	final void onAgreementClicked() {

		Logger.log(TAG, "Agreement clicked.");
		//for flurry
		FlurryAgent.onEvent("REG_TERMS");
		networkAvailable = ConnectivityHelper.isNetworkAvailable(RegistrationActivity.this);
		if (!networkAvailable) {
			ConnectivityHelper.showNoNetworkDialog(RegistrationActivity.this);
		} else {
			showAgreementDialog();
		}
	}
	/**
	 * Clears every value in the account preferences; used on a formatting timeout and on back.
	 */
	private void clearSession() {

		preferenceStore.account().clear();

	}
	/**
	 * Loads the agreement URL into a WebView inside a cancelable dialog, at 25% initial scale with
	 * zoom controls and smaller text; OK is handled by DialogOkListener.
	 */
	private void showAgreementDialog() {
		Dialog dialog = new Dialog(RegistrationActivity.this, R.style.CustomDialogTheme);
		dialog.setContentView(R.layout.agreement);
		dialog.setCancelable(true);
		final WebView wb = (WebView) dialog.findViewById(R.id.agreement_content);
		wb.setInitialScale(25);

		wb.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		WebSettings settings = wb.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);

		final UrlBuilder agreementUrlBuilder = new UrlBuilder(this);
		wb.loadUrl(agreementUrlBuilder.getAgreementUrl());
		wb.setWebViewClient(new AgreementWebViewClient(this));
		wb.getSettings().setTextSize(WebSettings.TextSize.SMALLER);

		Button okButton = (Button) dialog.findViewById(R.id.dialog_btn_ok);
		okButton.setOnClickListener(new DialogOkListener(this, dialog));
		dialog.show();
	}

	final void showWhyWeAskDialog() {
		Dialog dialog = new Dialog(RegistrationActivity.this, R.style.CustomDialogTheme);
		dialog.setContentView(R.layout.why_we_ask);
		dialog.setCancelable(true);

		TextView textView = (TextView) dialog.findViewById(R.id.why_we_ask_content);
		textView.setText(whyWeAskText);

		Button okButton = (Button) dialog.findViewById(R.id.dialog_btn_ok);
		okButton.setOnClickListener(new DialogOkListener(this, dialog));
		dialog.show();
	}

	/**
	 * Sets logged-in and registered state and clears DialpadActivity's registration status. When
	 * launched with the CALLLOG action, it also flags the call log to be shown. finish() keeps
	 * registration off the back stack.
	 */
	final void startMainTab() {
		Logger.log(TAG, "Starting tab activity");
		CallatorApplication.setUserLoggedIn(true);
		preferenceStore.appState().setRegistered(true);
		String action = getIntent().getAction();
		Intent intent = new Intent(RegistrationActivity.this, MainTabActivity.class);

		intent.putExtra("saveInDB", true);
		// Reset the registration status
		DialpadActivity.registrationStatus = null;
		if (action != null && action.equals("com.callator.android.phone.action.CALLLOG")) {
			preferenceStore.appState().setShowCallLog(true);
		}
		startActivity(intent);
		Logger.log(TAG, "Finishing main activity");
		finish();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		// Matches the request code used in startCountryActivity.
		case 1: {
			Logger.log(TAG, "Result from Country Activity");
			if (resultCode == RESULT_OK) {
				Logger.log(TAG, "    Result = OK");
				Country chosenCountry =  (Country)intent.getSerializableExtra("Country");
				selectedCountry = chosenCountry;
				countryIsoCode.setText(chosenCountry.getDialingCode());
				// Storing both codes makes later saves and number parsing use the chosen country
				// instead of the default.
				dialingCodeOverride = chosenCountry.getDialingCode();
				countryCodeOverride = chosenCountry.getIsoCode();
				setFlagFromResource(chosenCountry.getIsoCode());
			} else if (resultCode == RESULT_CANCELED) {
				Logger.log(TAG, "    Result = CANCELED");
			}
			break;
		}

		default:
			break;
		}
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Unregisters the receiver added in onClickProceed; nulling it lets a later proceed
		// register again.
		if (smsReceiver != null) {
			this.unregisterReceiver(smsReceiver);
			smsReceiver = null;
		}
	}
	//----------------------------------------------------------------------------------
	// Click event callbacks.
	//----------------------------------------------------------------------------------

	/**
	 * Called when user clicks country box.
	 *
	 * @param view   View that was clicked.
	 */
	public void onClickCountry(final View view) {
		networkAvailable = ConnectivityHelper.isNetworkAvailable(RegistrationActivity.this);
		if (!networkAvailable) {
			ConnectivityHelper.showNoNetworkDialog(RegistrationActivity.this);
		} else {
			startCountryActivity();
		}
	}

	/**
	 * Called when user has clicked "proceed".
	 *
	 * @param view  View which was clicked.
	 */
	public void onClickProceed(final View view) {
		Logger.log(TAG, "Done button clicked.");

		// Check that connectivity exists.
		networkAvailable = ConnectivityHelper.isNetworkAvailable(RegistrationActivity.this);
		if (!networkAvailable) {
			ConnectivityHelper.showNoNetworkDialog(RegistrationActivity.this);
		} else {

			// check that user entered number
			if(validateMobileNumber()){
				// Check that connectivity exists.
				networkAvailable = ConnectivityHelper.isNetworkAvailable(RegistrationActivity.this);
				if (!networkAvailable) {
					ConnectivityHelper.showNoNetworkDialog(RegistrationActivity.this);
				} else {
					String formatedNum = mobileNumberInput.getText().toString();
					// Only numbers starting with "+" or "00" are parsed. Example: "+4917012345678"
					// gives country code 49, region "DE" and national significant number
					// "17012345678". The overrides take the first two values and the input is
					// replaced by the third. On NumberParseException, the input and both overrides
					// stay unchanged.
					if (!TextUtils.isEmpty(formatedNum)
							&& (formatedNum.startsWith("+") || formatedNum.startsWith("00"))) {
						com.google.i18n.phonenumbers.Phonenumber.PhoneNumber  parsedNumber;
						try {
							parsedNumber = com.google.i18n.phonenumbers.PhoneNumberUtil
									.getInstance()
									.parse(formatedNum,
											countryCodeOverride);
							dialingCodeOverride = String
									.valueOf(parsedNumber
											.getCountryCode());
							countryCodeOverride = com.google.i18n.phonenumbers.PhoneNumberUtil
									.getInstance()
									.getRegionCodeForNumber(parsedNumber);
							mobileNumberInput
							.setText(com.google.i18n.phonenumbers.PhoneNumberUtil
									.getInstance()
									.getNationalSignificantNumber(parsedNumber));
						} catch (com.google.i18n.phonenumbers.NumberParseException e) {
							e.printStackTrace();
						}
					}
					// Runs after the rewrite above, so the saved value is the national part
					// formatted with the new dialing code.
					saveMobileNumber();
					Logger.log(TAG, "Proceed clicked") ;
					proceedTask = new ProceedTask(this);//pass instance of this
					proceedTask.execute();
					// Start the SMS parsing of password.
					if (smsReceiver == null) {
						smsReceiver = new SMSReceiver();
						registerReceiver(smsReceiver, new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
						registerReceiver(smsReceiver, new IntentFilter(Telephony.Sms.Intents.DATA_SMS_RECEIVED_ACTION));
					}
				}
			}
		}

	}

	/**
	 * Called when user has clicked "why we ask?".
	 *
	 * @param view  View which was clicked.
	 */
	public void onClickWhyWeAsk(final View view) {
		Logger.log(TAG, "Why we ask? clicked.");
		//for flurry
		FlurryAgent.onEvent("REG_INFO");
		if (whyWeAskText != null){
			Logger.log(TAG, "Content already fetched");

			// Already fetched.
			showWhyWeAskDialog();
		}else {
			Logger.log(TAG, "Fetch content");

			// Fetch the content.
			whyWeAskTask=new WhyWeAskTask(this);//pass instance of this
			whyWeAskTask.execute();
		}
	}



	// ----------------------------------------------------------------------------------
	// The following methods manage the Activity lifecycle.
	// ----------------------------------------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		resources = getResources();
		preferenceStore = new Preferences(this);
		sessionHelper = new ActivityHelper(this);
		// Preferences, helper and request must exist before updateView, which reads them.
		registrationData = new RegisterRequest();

		errorTryAgainMessage = getResources().getString(R.string.error_try_again_later);
		android23ErrorMessage = getResources().getString(R.string.android_2_3_3_error);
		// Check that connectivity exists.
		networkAvailable = ConnectivityHelper.isNetworkAvailable(RegistrationActivity.this);
		// Without a network only the dialog is shown; no layout is set and no task is started.
		if (!networkAvailable) {
			ConnectivityHelper.showNoNetworkDialog(RegistrationActivity.this);
		} else {
			updateView(true); //setting true here
			if(useResourceFlags){
				configTask = new ConfigTask(this);
				configTask.execute();
			}else{
				fetchCountryFlagInfo();
			}
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (smsReceiver != null) {
			this.unregisterReceiver(smsReceiver);
		}
		AppStateManager.release();
		// Only tasks still in the RUNNING state are cancelled, with interruption allowed; pending
		// or finished tasks are left as they are.
		if (proceedTask != null && proceedTask.getStatus() == AsyncTask.Status.RUNNING) {
			proceedTask.cancel(true);
		}
		if (flagsTask != null && flagsTask.getStatus() == AsyncTask.Status.RUNNING) {
			flagsTask.cancel(true);
		}
		if (whyWeAskTask != null && whyWeAskTask.getStatus() == AsyncTask.Status.RUNNING) {
			whyWeAskTask.cancel(true);
		}
		if (countryFlagTask != null && countryFlagTask.getStatus() == AsyncTask.Status.RUNNING) {
			countryFlagTask.cancel(true);
		}
		if (configTask != null && configTask.getStatus() == AsyncTask.Status.RUNNING) {
			configTask.cancel(true);
		}
	}
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// A first back press, not a repeat, clears the account preferences and closes the screen;
		// returning true marks the key as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			clearSession();
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override protected void onStart() {
		super.onStart();
		// Each visible period is one analytics session, ended in onStop.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	@Override protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

	/**
	 * Forwards taps on the agreement link to onAgreementClicked.
	 */
	static final class AgreementLinkSpan extends ClickableSpan {

		AgreementLinkSpan(RegistrationActivity registrationactivity){
			super();
			this.registrationActivity=registrationactivity;
		}

		RegistrationActivity registrationActivity;
		@Override
		public void onClick(final View widget) {
			registrationActivity.onAgreementClicked();
		}
	}

	static final class FinishOnOkListener implements DialogInterface.OnClickListener {
		FinishOnOkListener(RegistrationActivity registrationactivity){
			super();
			this.registrationActivity=registrationactivity;
		}
		RegistrationActivity registrationActivity;
		public void onClick(DialogInterface dialog, int which) {
			registrationActivity.finish();
		}
	}

	/**
	 * Posted 200 ms after focus is requested in updateView; opens the soft keyboard on the number
	 * input.
	 */
	static final class ShowKeyboardTask implements Runnable {
		ShowKeyboardTask(RegistrationActivity registrationactivity){
			super();
			this.registrationActivity=registrationactivity;
		}
		RegistrationActivity registrationActivity;
		public void run() {

			final InputMethodManager mgr = (InputMethodManager)registrationActivity.getSystemService(Service.INPUT_METHOD_SERVICE);
			mgr.showSoftInput(registrationActivity.mobileNumberInput, 0);
		}
	}

	static final class AlertOkListener implements DialogInterface.OnClickListener {

		AlertOkListener(RegistrationActivity registrationactivity){
			super();
			this.registrationActivity=registrationactivity;
		}
		RegistrationActivity registrationActivity;
		public void onClick(final DialogInterface dialog, final int which) {

		}
	}

	static final class MessageOkListener implements DialogInterface.OnClickListener {

		MessageOkListener(RegistrationActivity registrationactivity, int i){
			super();
			this.registrationActivity=registrationactivity;
			this.code = i;
		}
		RegistrationActivity registrationActivity;
		private final int code;
		public void onClick(final DialogInterface dialog, final int which) {
		}

	}
}
