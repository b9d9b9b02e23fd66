/*
 * Incoming-call screen: it rings or vibrates, binds to SipService and listens for call, media and
 * SAS broadcasts, which reach updateCallState and updateMediaState through callHandler. Answering
 * sends status 200 and a DTMF digit and swaps to the connected layout; declining or ending sends
 * 603. Once the call is confirmed with active media, CallDurationUpdater ticks the label from the
 * static callStartTime. On disconnect the screen may launch a full-screen ad before finishing.
 * CallIntentFactory.callState is global state, read and written here to tell a fresh ring from a
 * call already in progress.
 */
package com.callator.android;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.flurry.android.FlurryAgent;
import com.callator.analytics.session.SessionTracker;
import com.callator.android.api.ISipService;
import com.callator.android.api.MediaState;
import com.callator.android.api.SipCallSession;
import com.callator.android.api.SipUri;
import com.callator.android.contacts.ComposeIntentFactory;
import com.callator.android.contacts.ContactLookup;
import com.callator.android.ads.AdConfig;
import com.callator.android.call.CallState;
import com.callator.android.service.SipService;
import com.callator.android.util.CallIntentFactory;
import com.callator.android.util.ContactFormatter;
import com.belbelio.android.util.Logger;
import com.callator.android.util.audio.AudioRouteController;

import org.pjsip.android.UAStateReceiver;

public class CallIncomingActivity extends AbstractCallingActivity
		implements View.OnClickListener {

	static final String TAG = CallIncomingActivity.class.getSimpleName();

	/**
	 * Set true by the first pass that sees MEDIA_ACTIVE and reset only in onCreate; the duration
	 * timer waits for it.
	 */
	private boolean mediaActive;

	private Vibrator vibrator;
	private MediaPlayer ringtonePlayer;

	// Uptime at which the call duration count started
	static long callStartTime = 0;

	private boolean callConfirmed;

	/**
	 * Elapsed milliseconds written by CallDurationUpdater; stays 0 if the timer never ran.
	 */
	long callDuration;
	private Typeface missmTypeface;
	private PowerManager powerManager;
	private PowerManager.WakeLock wakeLock;
	/**
	 * Created in initViews and set to null by hangUp and onCallDisconnected; the null checks
	 * before posting skip scheduling once the call is over.
	 */
	protected Handler uiHandler;
	private SessionTracker sessionTracker;

	private AudioRouteController audioController;
	private int previousForegroundState;
	private boolean adShown;


	/**
	 * DTMF digit sent after answering a call.
	 */
	private int defaultDtmfDigit = 1;

	/**
	 * Last address handed to updateContact, compared case-insensitively so an unchanged contact
	 * skips the lookup.
	 */
	private String lastRemoteContact = "";

	/**
	 * Snapshot from sipService.getCalls(), refreshed by SipServiceConnection and CallReceiver and
	 * cleared on service disconnect.
	 */
	SipCallSession[] calls = null;
	/**
	 * Chosen as the last not-ended session in calls, or read from the launching intent's call_info
	 * extra when still null.
	 */
	SipCallSession activeCall;

	private TextView dialedNumberText;
	private TextView dialedNumberSubText;
	private String displayedContact;

	private MediaState mediaState;
	ISipService sipService;
	private ToggleButton speakerToggle;
	private ToggleButton muteToggle;
	private ContactLookup contactResolver;
	private TextView callStatusText;
	/**
	 * Guards onClickAnswer so the service answers at most once; onCreate pre-sets it when a call
	 * is already in progress.
	 */
	private boolean answered = false;

	private boolean hungUp = false;

	TextView callDurationText;
	/**
	 * Field initializers run in textual order, so with defaultDtmfDigit 1 this is 2 and
	 * earlyDtmfDigit becomes 3.
	 */
	private int connectingDtmfDigit = defaultDtmfDigit + 1;
	/**
	 * DTMF digit sent after answering an incoming call that is not yet confirmed.
	 */
	private int earlyDtmfDigit = connectingDtmfDigit + 1;

	/**
	 * Set by SipServiceConnection only after the call list is read; updateCallState does nothing
	 * while false.
	 */
	boolean serviceBound = false;
	/**
	 * Ensures the duration updater is first posted at most once per activity instance.
	 */
	private boolean durationTimerStarted = false;

	private Runnable durationUpdater = new CallDurationUpdater(this);

	/**
	 * Built with the no-argument Handler constructor, so its looper is that of the thread
	 * constructing the activity.
	 */
	Handler callHandler = new CallHandler(this);

	private ServiceConnection sipServiceConnection = new SipServiceConnection(this);

	private BroadcastReceiver callReceiver = new CallReceiver(this);


	/**
	 * Resolves the simple contact from a SIP address, looks up an address-book name and shows
	 * both; an exception from the lookup is swallowed and display goes on with the empty name.
	 */
	private void updateContact(String remoteContact) {
		if (remoteContact == null || remoteContact.equalsIgnoreCase(lastRemoteContact)) {
			return;
		}

		lastRemoteContact = remoteContact;

		displayedContact = SipUri.getDisplayedSimpleContact(remoteContact);
		String contactName = "";
		try {
			contactName = contactResolver.lookupName(displayedContact);
		} catch (Exception e) {
		}

		setDisplayNames(displayedContact, contactName);

	}

	/**
	 * A null address-book name puts the formatted number on the main line and blanks the second;
	 * any non-null name, empty included, takes the main line with the number below. A null number
	 * leaves both views unchanged.
	 */
	private void setDisplayNames(String numberToDisplay, String contactFromAddressbook) {
		if (numberToDisplay != null) {
			numberToDisplay = ContactFormatter.format(numberToDisplay);
			if (contactFromAddressbook != null) {
				dialedNumberText.setText(contactFromAddressbook);
				dialedNumberSubText.setText(numberToDisplay);
			} else {
				dialedNumberText.setText(numberToDisplay);
				dialedNumberSubText.setText("");
			}
		}
	}

	private void startRingerAlert() {
		// Only normal and vibrate ringer modes produce an alert; silent mode does nothing.
		if (AudioManager.RINGER_MODE_NORMAL == audioManager.getRingerMode()) {
			ringtonePlayer = MediaPlayer.create(this, R.raw.callator_ringtone);
			ringtonePlayer.start();
			ringtonePlayer.setLooping(true);
		} else if (AudioManager.RINGER_MODE_VIBRATE == audioManager.getRingerMode()) {
			// With repeat index 1, this pattern vibrates one second, pauses one second, and
			// repeats until cancelled.
			long[] VIBRATION = {0, 1000, 1000};
			vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(VIBRATION, 1);
		}

	}

	/**
	 * startRingerAlert sets at most one of ringtonePlayer and vibrator, so the else-if stops
	 * whichever exists; nulling them makes repeat calls from hangUp, onClickAnswer and onDestroy
	 * do nothing.
	 */
	private void stopRingerAlert() {
		if (ringtonePlayer != null) {
			ringtonePlayer.stop();
			ringtonePlayer.release();
			ringtonePlayer = null;
		} else if (vibrator != null) {
			vibrator.cancel();
			vibrator = null;
		}

	}

	private void initViews() {
		setContentView(R.layout.call_incoming);

		uiHandler = new Handler();

		dialedNumberText = (TextView) findViewById(R.id.dialed_number);
		dialedNumberSubText = (TextView) findViewById(R.id.dialed_number2);

		dialedNumberSubText.setText("");
		callStatusText = (TextView) findViewById(R.id.callStatus);
		callDurationText = (TextView) findViewById(R.id.call_duration);

		// Binding and receiver registration happen here once per instance and are undone in
		// onDestroy.
		bindService(new Intent(this, SipService.class), sipServiceConnection, Context.BIND_AUTO_CREATE);
		registerReceiver(callReceiver, new IntentFilter(SipService.ACTION_CALL_CHANGED));
		registerReceiver(callReceiver, new IntentFilter(SipService.ACTION_MEDIA_CHANGED));
		registerReceiver(callReceiver, new IntentFilter("com.callator.android.service.SHOW_SAS"));

		audioController = new AudioRouteController(this, true);

		TextView missm = (TextView) findViewById(R.id.missm_text);
		missm.setTypeface(missmTypeface);
	}


	/**
	 * Silences the alert, marks the screen hung up and stops the duration timer before asking the
	 * service to end the call; falls back to the intent's call_info session when no active call
	 * was picked yet.
	 */
	private void hangUp() {
		stopRingerAlert();

		hungUp = true;
		if (uiHandler != null) {
			uiHandler.removeCallbacks(durationUpdater);
			uiHandler = null;
		}

		if (activeCall == null) {

			Bundle extras = getIntent().getExtras();
			activeCall = (SipCallSession) extras.get("call_info");

		}
		try {
			// 603: decline
			if (sipService != null)
				sipService.hangup(activeCall.getCallId(), 603);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Caches the service's media state on each change but pushes it to the toggles only while the
	 * foreground call is confirmed; an unchanged state returns without touching the UI.
	 */
	final synchronized void updateMediaState() {
		if (sipService != null) {
			try {
				MediaState state = sipService.getCurrentMediaState();


				if (!state.equals(mediaState)) {
					SipCallSession foregroundCall = selectActiveSession();

					mediaState = state;

					if (foregroundCall != null && foregroundCall.getCallState() == SipCallSession.STATE_CONFIRMED) {
						applyMediaState(mediaState);
					}
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Walks calls in order so the last session not yet ended wins and becomes activeCall; if all
	 * have ended or calls is null, the previous activeCall is returned unchanged.
	 */
	private SipCallSession selectActiveSession() {
		if (calls != null) {
			for (SipCallSession aCall : calls) {
				if (!aCall.isAfterEnded()) {
					activeCall = aCall;
				}
			}
		}

		return activeCall;
	}

	/**
	 * Does nothing until the service connection has set serviceBound. The contact is refreshed
	 * except in STATE_NULL and STATE_DISCONNECTED. A number in
	 * UAStateReceiver.incomingMobileNumber takes precedence over the SIP remote contact.
	 */
	final synchronized void updateCallState() {
		if (serviceBound) {
			if (activeCall != null) {

				int callState = activeCall.getCallState();

				if (callState != SipCallSession.STATE_DISCONNECTED && callState != SipCallSession.STATE_NULL) {
					if (UAStateReceiver.incomingMobileNumber != null)
						updateContact(UAStateReceiver.incomingMobileNumber);
					else
						updateFromRemoteContact();
				}

				Logger.info(TAG, "Active call is " + activeCall.getCallId());


				switch (callState) {
					case SipCallSession.STATE_NULL:
						Logger.info(TAG, "InvState.NULL");

						break;
					case SipCallSession.STATE_CALLING:
						Logger.info(TAG, "InvState.CALLING");
						break;

					case SipCallSession.STATE_INCOMING:

						Logger.info(TAG, "InvState.INCOMING");

						break;
					case SipCallSession.STATE_EARLY:

						Logger.info(TAG, "InvState.EARLY");
						break;
					case SipCallSession.STATE_CONNECTING:
						Logger.info(TAG, "InvState.CONNECTING");
						// The wake lock is acquired on CONNECTING and released on CONFIRMED.
						if (wakeLock != null && !wakeLock.isHeld())
							wakeLock.acquire();

						break;
					case SipCallSession.STATE_CONFIRMED:
						if (wakeLock != null && wakeLock.isHeld())
							wakeLock.release();

						if (mediaActive) {
							if (!durationTimerStarted) {

								// When callState is already IN_CALL, as for a screen recreated
								// during an ongoing call, callStartTime keeps its earlier value so
								// the label continues instead of restarting at zero.
								if (CallIntentFactory.callState != CallState.IN_CALL)
									callStartTime = SystemClock.uptimeMillis();
								// The first tick runs 100 ms later; after that CallDurationUpdater
								// schedules itself on whole-second boundaries.
								if (uiHandler != null)
									uiHandler.postDelayed(durationUpdater, 100);
								durationTimerStarted = true;
							}
							CallIntentFactory.callState = CallState.IN_CALL;
							updateStatusText();
							callConfirmed = true;
						}
						// Controls are enabled on every confirmed pass, even before media becomes
						// active.
						setControlsEnabled(true);

						Logger.info(TAG, "InvState.CONFIRMED");
						break;
					case SipCallSession.STATE_DISCONNECTED:
						Logger.info(TAG, "SipCallSession.InvState.DISCONNECTED");
						onCallDisconnected();


						break;
				}

				// MEDIA_ACTIVE arms the duration timer for later confirmed-state passes.
				switch (activeCall.getMediaStatus()) {
					case SipCallSession.MEDIA_NONE:
						Logger.info(TAG, "MediaState.NONE");
						break;
					case SipCallSession.MEDIA_ACTIVE:
						mediaActive = true;
						Logger.info(TAG, "MediaState.ACTIVE");
						break;
					case SipCallSession.MEDIA_LOCAL_HOLD:
						Logger.info(TAG, "MediaState.LOCAL_HOLD");
						break;
					case SipCallSession.MEDIA_REMOTE_HOLD:
						Logger.info(TAG, "MediaState.REMOTE_HOLD");
						break;
					case SipCallSession.MEDIA_ERROR:
						Logger.info(TAG, "MediaState.ERROR");
						break;
				}

			} else {
				// With no active session the screen treats the call as over.
				onCallDisconnected();
				Logger.info(TAG, "Current Call Null");
			}

		}
	}

	/**
	 * Setting CALL_DISCONNECTED and then calling updateStatusText leaves the global state at
	 * REGISTERED, because that case resets it.
	 */
	private void onCallDisconnected() {

		CallIntentFactory.callState = CallState.CALL_DISCONNECTED;
		updateStatusText();

		if (uiHandler != null) {
			uiHandler.removeCallbacks(durationUpdater);
			uiHandler = null;
		}
		int durationThreshold = AdConfig.getInstance().getCallDurationThreshold();

		// -1 disables the ad. Example: a 45,000 ms call with threshold 30,000 opens the ad and
		// sets adShown, which onStop reads.
		if ((durationThreshold != -1) && (callDuration >= durationThreshold)) {

			Intent in = new Intent(this, PlingmFullScreenAdActivity.class);
			startActivity(in);
			adShown = true;
		}

		Logger.info(TAG, "Active call session is disconnected or null wait for quit...");
		finish();
	}

	private synchronized void updateFromRemoteContact() {
		updateContact(activeCall.getRemoteContact());
	}

	/**
	 * Each toggle is enabled by its capability flag and checked by its current value.
	 */
	public void applyMediaState(MediaState state) {
		mediaState = state;

		muteToggle.setEnabled(mediaState.canMicrophoneMute);
		muteToggle.setChecked(mediaState.isMicrophoneMute);

		speakerToggle.setEnabled(mediaState.canSpeakerphoneOn);
		speakerToggle.setChecked(mediaState.isSpeakerphoneOn);

	}

	/**
	 * Without a media state, enable alone decides; otherwise a control is enabled only if its
	 * capability flag is also true.
	 */
	public void setControlsEnabled(boolean enable) {
		if (mediaState == null) {
			speakerToggle.setEnabled(enable);
			muteToggle.setEnabled(enable);
		} else {
			speakerToggle.setEnabled(mediaState.canSpeakerphoneOn && enable);
			muteToggle.setEnabled(mediaState.canMicrophoneMute && enable);

		}
	}

	/**
	 * UNINITIALIZED, INITIALIZED and REGISTERED all show the calling text; CALL_DISCONNECTED
	 * changes no text and resets the shared state to REGISTERED.
	 */
	public void updateStatusText() {

		switch (CallIntentFactory.callState) {
			case UNINITIALIZED:
			case INITIALIZED:
			case REGISTERED:
				callStatusText.setText(getString(R.string.call_state_calling));
				break;
			case IN_CALL:
				callStatusText.setText(getString(R.string.call_state_connected));
				break;
			case CALL_DISCONNECTED:
				CallIntentFactory.callState = CallState.REGISTERED;
				break;
		}
	}

	/**
	 * Replacing the layout invalidates earlier view references, so each is looked up again; the
	 * toggles exist only from here on, and the name is looked up again from displayedContact.
	 */
	public void showConnectedView() {
		setContentView(R.layout.call);
		dialedNumberText = (TextView) findViewById(R.id.dialed_number);
		dialedNumberSubText = (TextView) findViewById(R.id.dialed_number2);
		callStatusText = (TextView) findViewById(R.id.callStatus);
		callDurationText = (TextView) findViewById(R.id.call_duration);

		TextView missm = (TextView) findViewById(R.id.missm_text);
		missm.setTypeface(missmTypeface);
		String contactName = "";
		try {
			contactName = contactResolver.lookupName(displayedContact);
		} catch (Exception e) {
		}
		setDisplayNames(displayedContact, contactName);


		callStatusText.setText(getString(R.string.call_state_connected));

		speakerToggle = (ToggleButton) findViewById(R.id.call_toggle_speaker);
		muteToggle = (ToggleButton) findViewById(R.id.call_toggle_mute);
		muteToggle.setOnClickListener(this);
		speakerToggle.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// After hangUp, the mute and speaker toggles no longer reach the service.
		if (hungUp)
			return;

		switch (id) {
			case R.id.call_toggle_mute: {
				if (sipService != null) {
					try {
						// The toggle's checked state after the click is the requested value.
						sipService.setMicrophoneMute(((ToggleButton) v).isChecked());
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				break;
			}
			case R.id.call_toggle_speaker: {
				if (sipService != null) {
					try {
						sipService.setSpeakerphoneOn(((ToggleButton) v).isChecked());
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				break;
			}
			default: {
				break;
			}
		}

	}

	/**
	 * Always switches to the connected layout, but answering and the DTMF digit happen only on the
	 * first call. Example: an incoming session not yet confirmed gets earlyDtmfDigit 3; otherwise
	 * defaultDtmfDigit 1 is sent.
	 */
	public void onClickAnswer(View view) {
		Logger.info(TAG, "User accepted incoming call");

		stopRingerAlert();

		if (!answered) {
			answered = true;


			if (sipService != null) {


				if (activeCall == null) {
					Bundle extras = getIntent().getExtras();
					activeCall = (SipCallSession) extras.get("call_info");

				}

				try {
					// Status 200 accepts the call; echo cancellation is turned on right after.
					sipService.answer(activeCall.getCallId(), 200);
					sipService.setEchoCancellation(true);

				} catch (RemoteException e) {
					Logger.error(TAG, "Error when answering call", e);
				}
			}


			int digit = defaultDtmfDigit;
			if (activeCall != null && activeCall.isIncoming() && activeCall.isBeforeConfirmed()) {
				digit = earlyDtmfDigit;
			}


			if (sipService != null) {
				if (activeCall != null) {
					// A call id of -1 skips both the DTMF and the audio route change.
					if (activeCall.getCallId() != -1) {
						try {
							sipService.sendDtmf(activeCall.getCallId(), digit);
							audioController.setRoute(0);
						} catch (RemoteException e) {
							Logger.error(TAG, "Was not able to send dtmf tone", e);
						}
					}
				}
			}
		}
		showConnectedView();

	}

	public void onClickDecline(View view) {
		Logger.info(TAG, "User declined incoming call");

		hangUp();
	}

	public void onClickEndCall(View view) {
		hangUp();
	}


	//=========
	// Lifecycle
	//=========

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.info("callincoming", "oncreate");
		super.onCreate(savedInstanceState);
		contactResolver = ComposeIntentFactory.getInstance(this).create();
		callConfirmed = false;
		mediaActive = false;


		// Rings only for a fresh call; when callState is already IN_CALL, answered is pre-set so
		// the later onClickAnswer(null) only shows the connected layout.
		if (CallIntentFactory.callState != CallState.IN_CALL) {
			startRingerAlert();
		} else {
			answered = true;
		}

		missmTypeface = Typeface.createFromAsset(getAssets(), "rabiohead.ttf");
		powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE, "com.callator.IncomingCallActivity");
		// A non-reference-counted lock is freed by one release however often acquire ran, so the
		// CONFIRMED branch and onDestroy need no counting.
		wakeLock.setReferenceCounted(false);
		if (wakeLock != null && !wakeLock.isHeld()) {
			Logger.info("incomingcall", "acquiring wakelock");
			wakeLock.acquire();
		}

		sessionTracker = SessionTracker.getInstance(this);
		if (CallIntentFactory.callState != CallState.IN_CALL) {
			initViews();
		} else {
			initViews();
			onClickAnswer(null);

		}

		Logger.info("callincoming", "oncreate end");


	}

	@Override
	protected void onDestroy() {
		NotificationManager nManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears notification id 1.
		nManager.cancel(1);

		// Exceptions from unbinding or unregistering are ignored, so teardown still reaches the
		// wake lock and the ringer.
		try {
			unbindService(sipServiceConnection);
			unregisterReceiver(callReceiver);
		} catch (Exception e) {
		}
		// The lock belongs to this screen, so it is released here whether or not an ad was started.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}

		previousForegroundState = UAStateReceiver.sForegroundOrBackGround;
		// After a back-key exit, the background flag is cleared.
		if (MainTabActivity.backKeyPressed)
			UAStateReceiver.isFromBackground = false;
		sipService = null;
		stopRingerAlert();

		super.onDestroy();

	}

	/**
	 * New intents are neither handled nor stored, so getIntent() still returns the launching
	 * intent and its call_info extra.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
	}

	@Override
	protected void onPause() {
		super.onPause();
		audioController.pause();

		// incomingCallReceived is true only while this screen is resumed.
		UAStateReceiver.incomingCallReceived = false;
	}

	@Override
	protected void onResume() {
		// Each resume re-reads call state through callHandler, so the screen catches up on changes
		// made while paused.
		super.onResume();
		audioController.resume();
		// 1: update call state
		callHandler.sendMessage(callHandler.obtainMessage(1));
		UAStateReceiver.incomingCallReceived = true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		sessionTracker.start();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		try {
			FlurryAgent.initializeAds(this);
		} catch (Exception e) {
			Logger.warn(TAG, "Optional initialization failed..not required" + e.toString());
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// When the ad activity was started, the session tracker is started instead of stopped.
		if (!adShown) {
			sessionTracker.stop();
		}
		else
			sessionTracker.start();

		FlurryAgent.onEndSession(this);

	}

}
