/*
 * Drives the dial pad screen. Digit buttons play a DTMF tone and pass a character to
 * DialpadController on a worker thread, while the text watcher enables or disables the call,
 * delete and add-contact buttons from the controller's number. A sliding drawer holds a WebView
 * that loads a URL on open and is cleared on close, and the drawerOpen flag makes the input
 * handlers ignore taps while it is open. The static registration fields are shared with other
 * screens and reread whenever a registration broadcast arrives between onStart and onStop.
 * initialize needs accountStore, which onCreate sets first.
 */
package com.callator.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DialerKeyListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SlidingDrawer;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.callator.android.call.CallState;
import com.callator.android.contacts.ComposeIntentFactory;
import com.callator.android.contacts.ContactLookup;
import com.callator.android.data.AppInitializer;
import com.callator.android.service.SipService;
import com.callator.android.util.audio.AudioRouteController;
import com.callator.android.util.CallIntentFactory;
import com.callator.android.util.ConnectivityHelper;
import com.callator.android.util.ContactSyncHelper;
import com.callator.android.util.MessageTokens;
import com.callator.android.util.Preferences;
import com.callator.android.util.UrlBuilder;

public class DialpadActivity extends Activity implements TextWatcher,
		View.OnLongClickListener, SlidingDrawer.OnDrawerCloseListener,
		SlidingDrawer.OnDrawerOpenListener {
	private static final String LOG_TAG = DialpadActivity.class.getSimpleName();

	/**
	 * Shared registration flags that other screens, such as the favorites list, read to decide
	 * whether a call must wait for SIP. registrationStatus holds status text compared against the
	 * acct_registered and acct_unregistered strings.
	 */
	public static boolean registered = false;
	public static String registrationStatus = null;
	public static boolean cartOpened = false;

	private boolean connected = false;
	/**
	 * Request code for the call activity. startCall passes it and sets awaitingCallResult so the
	 * number is cleared once the screen starts again.
	 */
	private int callRequestCode = 1;
	private boolean awaitingCallResult = false;
	/**
	 * Set by the drawer listeners. While true, the number, special and long-click handlers ignore
	 * input.
	 */
	private boolean drawerOpen=false;

	private EditText dialpadText;
	private ImageButton addContactButton;
	private ImageButton shoppingCartButton;
	private ImageButton callButton;
	private ImageButton deleteButton;
	private SlidingDrawer drawer;
	private WebView webView;
	private AudioRouteController dtmfPlayer;
	private Preferences accountStore;
	private Typeface dialpadFont;

	DialpadController dialpadController;
	Handler handler = new Handler();

	/**
	 * Each key press is handed to the controller on a new thread, so the controller's pressKey
	 * never runs on the UI thread.
	 */
	private void pressKey(final char c) {
		new Thread(new Runnable() {
			public void run() {
				dialpadController.pressKey(c);
			}
		}).start();
	}

	private void onStatusText(String s) {
	}

	/**
	 * Fills the number and name tokens of the message template. On OK it rebuilds the whole screen
	 * through initialize before dismissing the dialog.
	 */
	private void showAlreadyInContact(String number, String name) {

		String message = getResources().getString(
				R.string.already_in_contact_message);

		message = message.replace(MessageTokens.NUMBER_TOKEN, number);
		message = message.replace(MessageTokens.NAME_TOKEN, name);

		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(
				R.string.already_in_contact_title).setMessage(message)
				.setPositiveButton(R.string.ok_button,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int x) {
								initialize();
								dialog.cancel();
							}
						}).create();
		dialog.show();
	}

	/** Closes the drawer if it is open; returns true when the key press is consumed. */
	private boolean dismissDrawer(boolean keepFocus) {
		boolean consume = false;
		if (drawer.isOpened()) {
			// Resets drawerOpen and clears the WebView at once, instead of waiting for the close
			// animation.
			onDrawerClosed();
			drawer.animateClose();
			// With keepFocus true (the menu key) the drawer still closes, but the key is left
			// unconsumed.
			if (!keepFocus) {
				consume = true;
			}
		}
		return consume;
	}

	/**
	 * Rebuilds the content view and every widget reference. setupButtons must follow
	 * setupTextInput because updateButtonState reads the dialpadController created there.
	 */
	final void initialize() {
		com.belbelio.android.util.Logger.log(LOG_TAG,
				"Initializing dial pad");
		setContentView(R.layout.dialpad);

		ensureRegistered();
		setupTextInput();
		setupButtons();
		setupDrawer();
	}

	private void ensureRegistered() {
		// Registration is requested only when neither the success flag nor any status text has
		// been seen yet; otherwise the current status is only reinterpreted.
		if (!registered && registrationStatus == null) {
			accountStore.getSettings().register();
		}

		refreshRegistrationStatus();
	}

	private void setupButtons() {
		// On the first call the player is created but not started, because onResume starts it.
		// When initialize runs again from the dialog, the old player is stopped and the new one
		// started directly, since the activity is already resumed.
		boolean replacingPlayer = dtmfPlayer != null;
		if (replacingPlayer) {
			dtmfPlayer.stop();
		}
		dtmfPlayer = new AudioRouteController(this, false);
		if (replacingPlayer) {
			dtmfPlayer.start();
		}

		addContactButton = (ImageButton) findViewById(R.id.btn_dialpad_addcontact);
		deleteButton = (ImageButton) findViewById(R.id.btn_dialpad_delete);
		callButton = (ImageButton) findViewById(R.id.btn_dialpad_call);
		shoppingCartButton = (ImageButton) findViewById(R.id.shoppingcart);
		shoppingCartButton.setVisibility(View.VISIBLE);

		ImageButton zero = (ImageButton) findViewById(R.id.btn_dialpad_0);
		deleteButton.setOnLongClickListener(this);
		zero.setOnLongClickListener(this);
		updateButtonState();
	}

	private void setupDrawer() {
		setupWebView();
		drawer = (SlidingDrawer) findViewById(R.id.slidingDrawer);
		drawer.setOnDrawerOpenListener(this);
		drawer.setOnDrawerCloseListener(this);

		String primary = accountStore.getSettings().getSavedNumber();
		String current = accountStore.getSettings().getCurrentNumber();
		// The drawer opens by itself when the launching intent carries isFirstTime, or when both
		// numbers are known and the current one differs from the saved one, ignoring case.
		if (getIntent().getBooleanExtra("isFirstTime", false)
				|| (primary != null
						&& current != null && !current
						.equalsIgnoreCase(primary))) 
			{
				accountStore.getSettings().setCurrentNumber(current);
				drawer.animateOpen();
		}
	}

	private void setupTextInput() {
		dialpadText = (EditText) findViewById(R.id.dialpad_value);
		dialpadText.addTextChangedListener(this);
		// DialerKeyListener limits input to dial characters. The field is not focusable, so text
		// arrives only through the controller.
		dialpadText.setKeyListener(DialerKeyListener.getInstance());
		dialpadText.setCursorVisible(false);
		dialpadText.setFocusable(false);
		dialpadText.setLongClickable(false);

		String number = accountStore.getAccount().getNumber();
		dialpadController = new DialpadController(this, dialpadText, number);
	}

	private void setupWebView() {
		webView = (WebView) findViewById(R.id.content);
		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view,
					int progress) {
			}

			public void onReceivedTitle(WebView view,
					String title) {
				super.onReceivedTitle(view, title);
				// Shows the loaded page's title as the activity title.
				DialpadActivity.this.setTitle(title);
			}
		});
		webView.setWebViewClient(new WebViewClient() {
			public void onReceivedError(WebView view,
					int errorCode,
					String description,
					String failingUrl)
			{
				// Any load error replaces the page with a small inline HTML page built from the
				// no-connection title and message strings.
				view.loadData(
						"<html><body><h3>"
								+ DialpadActivity.this
										.getResources()
										.getString(
												R.string.no_internet_connection_alert_title)
								+ "</h3>"
								+ DialpadActivity.this
										.getResources()
										.getString(
												R.string.no_internet_connection_alert_message) + "</body></html>",
						"text/html", "UTF-8");
			}

			public boolean shouldOverrideUrlLoading(
					WebView view, String url) {
				// Links open inside the same WebView rather than an external browser; returning
				// true marks the load as handled here.
				view.loadUrl(url);
				return true;
			}
		});
		webView.getSettings().setJavaScriptEnabled(true);
	}

	private void closeDrawer() {
		if (drawer.isOpened()) {
			// Closes without animation and only when open; input handlers call it on every tap.
			drawer.close();
		}
	}

	private void addContact() {
		ComposeIntentFactory composeIntentFactory = ComposeIntentFactory
				.getInstance(this);
		ContactLookup lookup = composeIntentFactory.getLookup();

		String number = dialpadController.getNumber();
		// The name lookup uses the raw field text, while the dialog and the insert intent use the
		// controller's number. A found name shows the duplicate dialog instead of starting the
		// insert activity with request code 1.
		String name = lookup.findName(dialpadText.getText().toString());
		if (name != null) {
			showAlreadyInContact(number, name);
		} else {
			startActivityForResult(lookup.createIntent(number), 1);
		}
	}

	private void showNotImplemented() {
		Toast.makeText(getApplicationContext(),
				"This function is not implemented yet.", Toast.LENGTH_SHORT)
				.show();
	}

	private void updateButtonState() {
		// Call, delete and add-contact are enabled only while the controller holds a non-empty
		// number. This runs after every text change through afterTextChanged.
		boolean hasNumber = dialpadController.getNumber().length() != 0;
		callButton.setEnabled(hasNumber);
		deleteButton.setEnabled(hasNumber);
		addContactButton.setEnabled(hasNumber);
	}

	public void refreshRegistrationStatus() {
		if (registrationStatus != null) {
			com.belbelio.android.util.Logger.log(LOG_TAG,
					"Received a registration status update "
							+ registrationStatus);

			String unregistered = getResources().getString(
					R.string.acct_unregistered);
			// Matches the localized status strings, ignoring case. An unregistered status also
			// asks AppInitializer to register again when the application reports no logged-in
			// user. Any other text leaves registered unchanged.
			if (registrationStatus.equalsIgnoreCase(unregistered)) {
				boolean isLoggedIn = ((CallatorApplication) getApplication()).isUserLoggedIn();
				if (!isLoggedIn) {
					AppInitializer.getInstance().reregister();
				}
				registered = false;
			} else if (registrationStatus.equalsIgnoreCase(getResources()
					.getString(R.string.acct_registered))) {
				registered = true;
			}

		} else {
			com.belbelio.android.util.Logger.log("sipservicelog",
					"Received a registration status update NULL");
		}
	}

	/**
	 * Receives the status broadcast registered in onStart. The status itself is read from the
	 * static field, not from the intent.
	 */
	private BroadcastReceiver registrationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshRegistrationStatus();
		}
	};

	public void afterTextChanged(Editable s) {
		updateButtonState();
	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == resultCode) {
			dialpadController.clear();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onClickEditTextDialpadValue(View view) {
		closeDrawer();
	}

	public void onClickNumber(View view) {
		try {
			closeDrawer();
			// Digit taps are dropped whenever drawerOpen is set.
			if(!drawerOpen)
			{
				// Tone indexes follow the key: digits 0 to 9 use their own value, star uses 10 and
				// pound 11. The character then goes to the controller off the UI thread.
				switch (view.getId()) {
				case R.id.btn_dialpad_0:
					dtmfPlayer.playTone(0);
					pressKey('0');
					break;
				case R.id.btn_dialpad_1:
					dtmfPlayer.playTone(1);
					pressKey('1');
					break;
				case R.id.btn_dialpad_2:
					dtmfPlayer.playTone(2);
					pressKey('2');
					break;
				case R.id.btn_dialpad_3:
					dtmfPlayer.playTone(3);
					pressKey('3');
					break;
				case R.id.btn_dialpad_4:
					dtmfPlayer.playTone(4);
					pressKey('4');
					break;
				case R.id.btn_dialpad_5:
					dtmfPlayer.playTone(5);
					pressKey('5');
					break;
				case R.id.btn_dialpad_6:
					dtmfPlayer.playTone(6);
					pressKey('6');
					break;
				case R.id.btn_dialpad_7:
					dtmfPlayer.playTone(7);
					pressKey('7');
					break;
				case R.id.btn_dialpad_8:
					dtmfPlayer.playTone(8);
					pressKey('8');
					break;
				case R.id.btn_dialpad_9:
					dtmfPlayer.playTone(9);
					pressKey('9');
					break;
				case R.id.btn_dialpad_star:
					dtmfPlayer.playTone(10);
					pressKey('*');
					break;
				case R.id.btn_dialpad_pound:
					dtmfPlayer.playTone(11);
					pressKey('#');
					break;
				default:
					showNotImplemented();
				}
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	public void onClickShopping(View view) {
		FlurryAgent.logEvent("PLINGM_OUT_CART_TAP");
		// Flags the menu as started for MainTabActivity before opening the store tabs.
		// FavoritesActivity resets the same flag when a result comes back.
		MainTabActivity.sMenuStarted=true;
		startActivity(new Intent(this,MPP_TabActivity.class));
	}

	public void onClickSpecial(View view) {
		if(!drawerOpen)
		{
			switch (view.getId()) {
			case R.id.btn_dialpad_addcontact:
				addContact();
				dialpadController.clear();
				break;
			case R.id.btn_dialpad_call:
				// Nothing happens while a call is in progress. When not registered, a contact sync
				// runs first and the call starts with waitForSip set to true.
				if(CallIntentFactory.callState != CallState.IN_CALL){
				
					
						// Connectivity is checked on each tap. With no connection a notice is
						// shown and no call starts.
						connected = ConnectivityHelper.isConnected(this);
						if(!connected) {
							ConnectivityHelper.showNoConnection(this);
						} else {
							if (registered) 
								startCall(dialpadController.getNumber(), false);
							 else {
								new ContactSyncHelper(getApplicationContext()).runSync();
								startCall(dialpadController.getNumber(), true);
							}
						}
				}
				break;
			case R.id.btn_dialpad_delete:
				// Delete reaches the controller as the character D, on the same worker-thread path
				// as digits.
				pressKey('D');
				break;
			default:
				showNotImplemented();

			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		accountStore = new Preferences(this);
		dialpadFont = Typeface.createFromAsset(this.getAssets(),
				"rabiohead.ttf");
		initialize();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		com.belbelio.android.util.Logger.log("newsipservicelog",
				"ondestroy called on dialpad");
	}

	public void onDrawerClosed() {
		if (webView != null) {
			webView.clearCache(true);
			webView.clearHistory();
		}
		drawerOpen=false;
	}

	public void onDrawerOpened() {
		drawerOpen=true;
		// The URL is UrlBuilder's base with the text true appended. It is loaded fresh on each
		// open because closing clears cache and history.
		webView.loadUrl(new UrlBuilder(this).getUrl() + String.valueOf(true));
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is consumed only when it closed the drawer. Otherwise false is returned without
			// calling super.
			return dismissDrawer(false);
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			return dismissDrawer(true);
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	public boolean onLongClick(View view) {
		boolean handled = false;
		if(!drawerOpen)
		{
			handled = true;
			// Long-press on delete clears the whole number, and long-press on 0 sends a plus sign.
			// Other views report the event as unhandled.
			switch (view.getId()) {
			default:
				handled = false;
				break;
			case R.id.btn_dialpad_delete:
				onStatusText(dialpadController.getNumber());
				dialpadController.clear();
				deleteButton.setPressed(false);
				break;
			case R.id.btn_dialpad_0:
				pressKey('+');
			}
		}
		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops the tone player and closes the drawer while the screen is hidden; onResume
		// restarts the player.
		dtmfPlayer.stop();
		closeDrawer();
	}

	@Override
	protected void onResume() {
		super.onResume();
		dtmfPlayer.start();
		FlurryAgent.logEvent("TAB_KEYPAD_TAP");
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Returning from a call started by startCall clears the typed number once.
		if (awaitingCallResult) {
			awaitingCallResult = false;
			dialpadController.clear();
		}

		// Unregistering first ensures a single registration. The exception thrown when the
		// receiver is not registered is ignored.
		try {
			unregisterReceiver(registrationReceiver);
		} catch (Exception e) {
			// it was not registered, do nothing
		}
		registerReceiver(registrationReceiver, new IntentFilter(
				SipService.ACTION_REGISTRATION_STATUS));
		String number = accountStore.getAccount().getNumber();
		// The account number is handed back to the controller on every start.
		dialpadController.setNumber(number);
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		unregisterReceiver(registrationReceiver);
	}

	public void onTextChanged(CharSequence characterSequence, int start,
			int before, int count) {
	}

	private void startCall(String number, boolean waitForSip) {
		// Marks the pending call so the next onStart clears the dial pad. waitForSip is true when
		// registration has not completed.
		awaitingCallResult = true;
		startActivityForResult(CallIntentFactory.createCallIntent(this, number,
				0, waitForSip, false), callRequestCode);
	}

	public boolean onTouchEvent(MotionEvent event) {
		closeDrawer();
		// Any touch reaching the activity closes the drawer; returning false leaves the event
		// unconsumed.
		return false;
	}
}
