/*
 * Runs the in-call screen for one outgoing call placed through a bound SIP service. It resolves
 * and shows the callee, dials when the service first connects, and mirrors call and media state in
 * the status text, the duration ticker and the mute, speaker and dial-pad controls. Broadcasts
 * from the service reach callReceiver, which passes them as messages to callEventHandler, so
 * updateCallState and updateMediaState work on the cached sessions array on the main thread. A 404
 * answer or an unreachable callee can lead to a prefixed PSTN redial, a choice dialog or the
 * platform dialer. Most state sits in instance flags shared by these methods, and the static
 * CallIntentFactory.callState gates startCall and picks the status text.
 */
package com.callator.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DialerKeyListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.flurry.android.FlurryAgent;
import com.callator.analytics.session.SessionTracker;
import com.callator.android.ads.AdConfig;
import com.callator.android.api.ISipService;
import com.callator.android.api.MediaState;
import com.callator.android.api.SipCallSession;
import com.callator.android.call.CallDirection;
import com.callator.android.data.AppInitializer;
import com.callator.android.contacts.ComposeIntentFactory;
import com.callator.android.contacts.ContactLookup;
import com.callator.android.service.NotificationHelper;
import com.callator.android.service.SipService;
import com.callator.android.call.CallState;
import com.callator.android.util.ActivityHelper;
import com.callator.android.util.CallIntentFactory;
import com.callator.android.util.CallOptions;
import com.callator.android.util.ConnectivityHelper;
import com.callator.android.util.ContactFormatter;
import com.belbelio.android.util.Logger;
import com.callator.android.util.LoginTask;
import com.callator.android.util.Preferences;
import com.callator.android.util.RegisterRequest;
import com.callator.android.util.SessionManager;
import com.callator.android.util.StatusException;
import com.callator.android.util.audio.AudioRouteController;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;
import org.pjsip.android.AndroidSoundManager;

public class CallProgressActivity extends AbstractCallingActivity implements TextWatcher, View.OnClickListener,
        View.OnLongClickListener {
    static final String logTag = CallProgressActivity.class.getSimpleName();
    /**
     * Static, so it can be read without an instance. startPstnFallback sets it true, and the first
     * onServiceConnected sets it false.
     */
    public static boolean callActive = false;
    /**
     * True from the start of onCreate until releaseResources clears it as its first step.
     */
    public static AtomicBoolean activityAlive = new AtomicBoolean(false);
    /**
     * Option labels for dialogs 1 and 0. They are refilled from resources each time onCreateDialog
     * builds those dialogs, and a clicked row's position indexes into them.
     */
    private static String[] freeCallOptions = null;
    private static String[] fallbackCallOptions = null;
    private ContactLookup contactLookup;
    /**
     * Stays 0 when the intent has no "contactId" extra, which makes initViews look the name up by
     * number instead.
     */
    private long contactId;
    private String displayName;
    /**
     * The last session that has not ended, refreshed by updateCallState, updateMediaState and
     * findActiveSession. Hang-up and DTMF are sent to this session.
     */
    private SipCallSession activeSession;
    /**
     * Plays the local key tones. It is started whenever the service is bound and stopped when it
     * is unbound.
     */
    AudioRouteController dtmfPlayer;
    private String displayedNumber;
    /**
     * Set on SIP 486 (Busy Here) at disconnect. It makes updateStatusText show the busy toast
     * instead of the fallback dialog.
     */
    private boolean lineBusy;
    /**
     * Set once a confirmed call has active media. It suppresses the fallback dialog and chooses
     * between duration and failure analytics in returnToDialpad.
     */
    private boolean callConnected;
    /**
     * True from the start of startPstnFallback until the new call reaches STATE_CALLING. While it
     * is true, the disconnect of the old SIP call does not close the screen.
     */
    private boolean pstnDialing;
    /**
     * Set by onClickEndCall before stopCall. After that, each call-state update hangs up
     * activeSession again, and the fallback dialog and busy toast stay suppressed.
     */
    private boolean userHungUp;
    /**
     * Set when a session reports MEDIA_ACTIVE. The CONFIRMED case waits for it before it starts
     * the ticker.
     */
    private boolean mediaActive;
    /**
     * Set for 500, 503 or 408 at disconnect. It triggers the fallback dialog and stops the
     * disconnect timer from leaving the screen, and that timer then clears it.
     */
    boolean notAvailable;
    /**
     * Null until the first media update. That difference changes how setControlsEnabled decides.
     */
    private MediaState mediaState;
    TextView callDurationView;
    private RelativeLayout callLayout;
    private TextView dialedNumberView;
    private TextView dialedNumberView2;
    Preferences preferences;
    /**
     * Taken raw from the intent, then reformatted by ContactFormatter in onCreate. normalizeNumber
     * turns it into the dialled form.
     */
    String dialedNumber;
    private TextView callStatusView;
    /**
     * The id returned by logStart, passed to logEnd so the same log entry receives the duration.
     */
    private int callLogId;
    ISipService sipService;
    private ToggleButton speakerToggle;
    private ToggleButton muteToggle;
    private Button dialpadButton;
    /**
     * The latest status string from checkDestination. A failed request leaves it unchanged, so an
     * older value can remain.
     */
    private String destinationStatus;
    /**
     * Comes from the "waitForSIP" extra. While it is true, onResume and onPause skip binding, and
     * the registration receiver binds instead and then clears it.
     */
    boolean waitForSip;
    /**
     * Comes from the "isPSTNCall" extra. It makes startCall dial with the "**2" prefix and skip
     * the invite, and it keeps the full-screen ad from opening.
     */
    private boolean pstnCall;
    /**
     * Exists only after dialog 2 has been created; sendKeyPress and the dial-pad keys write into
     * it.
     */
    private EditText dtmfInput;
    private Button dtmfHideButton;
    /**
     * Posts the duration ticker. It is nulled when a call ends and recreated for a retried or
     * fallback call.
     */
    protected Handler uiHandler;
    private ActivityHelper destinationRequester;
    private Typeface brandFont;
    /**
     * The formatted number with one leading "00" removed. It goes with the SessionManager invite,
     * ack, cancel and bye, and it is compared with the account number to spot self-calls.
     */
    String normalizedNumber;
    /**
     * Acquired in returnToDialpad when the screen is off, and released in releaseResources only if
     * it is still held.
     */
    private PowerManager.WakeLock wakeLock;
    private PowerManager powerManager;
    private SessionTracker sessionTracker;

    /**
     * Builds the dialled form with a "00" international prefix. For example, "4915112345" and
     * "+4915112345" both become "004915112345", and "004915112345" is kept as it is. Any other
     * start gets "00" in front, so "015112345" becomes "00015112345". A null number throws
     * NullPointerException.
     */
    private String normalizeNumber(String number) {
        if (!number.startsWith("00")) {
            if (!number.startsWith("+")) {
                number = "00" + number;
            } else if (number.startsWith("+")) {
                // replaceFirst takes a regular expression, so the plus is escaped, and only the
                // leading one is replaced.
                number = number.replaceFirst("\\+", "00");
            }
        }
        return number;
    }

    /**
     * Carries out the route picked in a fallback dialog: 0 retries the app call, 1 checks the
     * destination and redials with the PSTN prefix, 2 hands the number to the platform dialer, and
     * any other value closes the screen. Dialog 1 passes its list position unchanged. Dialog 0 has
     * no free option and passes position plus one, so its low-cost row lands on 1 and its GSM row
     * on 2.
     */
    private void handleStep(int position) {
        switch (position) {
            case 0:
                callLayout.setBackgroundResource(R.drawable.pingm_bg);
                // The disconnect that led here dropped uiHandler; the retried call's duration
                // ticker needs one, as in startPstnFallback.
                if (uiHandler == null) {
                    uiHandler = new Handler();
                }
                // toggleCall forces REGISTERED, so startCall passes its state guard and dials
                // again.
                toggleCall();
                break;

            case 1:
                // REGISTERED keeps the status text on connecting while the destination lookup
                // runs.
                CallIntentFactory.callState = CallState.REGISTERED;
                updateStatusText();
                // Sets destinationStatus when the lookup succeeds; a failed lookup leaves the
                // previous value in place.
                checkDestination();

                // The status only chooses the toast. The PSTN redial below runs for every status,
                // including CAP and NOTALLOWED.
                if (destinationStatus != null) {
                    if (destinationStatus.length() > 0) {
                        if (destinationStatus.equals("CAP")) {
                            Toast.makeText(this,
                                    getResources().getString(R.string.no_premium_minutes), Toast.LENGTH_SHORT)
                                    .show();
                        } else if (destinationStatus.equals("NOTALLOWED")) {
                            Toast.makeText(this,
                                    getResources().getString(R.string.could_not_be_reached), Toast.LENGTH_LONG)
                                    .show();
                        } else if (destinationStatus.equals("BLOCKED")) {
                            Toast.makeText(this,
                                    getResources().getString(R.string.no_premium_minutes), Toast.LENGTH_SHORT)
                                    .show();
                        } else if (destinationStatus.equals("NEARCAP")) {
                            Toast.makeText(this,
                                    getResources().getString(R.string.no_premium_minutes), Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                }
                startPstnFallback(true);
                break;

            case 2:
                // Starts the platform dialer with the raw intent number and closes this screen.
                dialInNativeApp();
                break;

            default:
                Logger.info("calltrace", "finish6 called");
                finish();
                break;
        }
    }

    /**
     * Dialog 0 offers low cost and GSM only, and it is chosen when a 404 has set pstnDestination.
     * Dialog 1 puts a free call option first. dialChoice is reset so an earlier choice does not
     * carry over.
     */
    private void showFallbackDialog(boolean pstn) {
        dialChoice = 0;

        if (pstn) {
            showDialog(0);
        } else {
            showDialog(1);
        }
    }

    /**
     * Echoes a key into the dial-pad text field by feeding it a key-down event. Only the display
     * changes; onClickNumber plays the tone and sends the DTMF. dtmfInput must exist, which holds
     * once dialog 2 has been built.
     */
    private void sendKeyPress(int keyCode) { // send Key Press
        final KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        dtmfInput.onKeyDown(keyCode, event);
    }

    /**
     * With override false (the 404 path), the SIP call still in progress is hung up first through
     * stopCall. With override true (the dialog path), that call has already ended. If the service
     * is not bound, only the flags are set and nothing is dialled.
     */
    private void startPstnFallback(boolean override) {
        // With no bound service, nothing is dialled, so outgoingPending stays false.
        outgoingPending = false;
        callActive = true;

        if (sipService == null) {
            // Do nothing
        } else {
            try {
                // pstnCalled stays true for the rest of the screen's life, so the 404 check in
                // updateCallState starts a fallback at most once.
                pstnDialing = true;
                pstnCalled = true;
                outgoingPending = true;

                if (!override) {
                    stopCall();
                }

                // stopCall leaves callEnding true and uiHandler null. Both are restored here so
                // the buttons respond again and the duration ticker can be posted for the new
                // call.
                callEnding = false;
                uiHandler = new Handler();

                // The redial runs on the Timer's own thread with zero delay, so this method
                // returns before the binder call is made.
                final Timer pstnTimer = new Timer();
                TimerTask pstnTask = new TimerTask() {
                    public void run() {
                        Logger.info("calltrace", "pstn call made");
                        try {
                            // Uses the same "00" form as startCall, with the "**2" prefix that
                            // startCall uses for calls flagged as PSTN.
                            sipService.makeCall("**2"
                                    + normalizeNumber(dialedNumber),
                                    CallOptions.defaults());

                            sipService.setEchoCancellation(true);
                        } catch (RemoteException e) {
                            Logger.error(logTag,
                                    "Error when initiating new pstn call", e);
                        }
                    }
                };

                pstnTimer.schedule(pstnTask, 0);
            } catch (Exception e) {
                Logger.error(logTag, "Error when stopping call", e);
            }
        }
    }

    /**
     * Inflates the call layout, wires the three call controls to onClick and fills the callee
     * lines. With a known contact name, the first line shows the name and the second the number.
     * Without one, the number goes on the first line and the second is hidden. The number is read
     * straight from the intent, so it shows unformatted even after onCreate reformats
     * dialedNumber. contactLookup and brandFont must be set first, which onCreate does.
     */
    private void initViews() {
        setContentView(R.layout.call);
        // A fresh handler for this call's duration ticker.
        uiHandler = new Handler();
        callLayout = (RelativeLayout) findViewById(R.id.callprocesslayout);
        dialedNumberView = (TextView) findViewById(R.id.dialed_number);
        dialedNumberView2 = (TextView) findViewById(R.id.dialed_number2);
        callStatusView = (TextView) findViewById(R.id.callStatus);
        callDurationView = (TextView) findViewById(R.id.call_duration);

        speakerToggle = (ToggleButton) findViewById(R.id.call_toggle_speaker);
        muteToggle = (ToggleButton) findViewById(R.id.call_toggle_mute);
        dialpadButton = (Button) findViewById(R.id.call_btn_dialpad);

        muteToggle.setOnClickListener(this);
        speakerToggle.setOnClickListener(this);
        dialpadButton.setOnClickListener(this);

        // The dial pad is enabled only once the call is confirmed with active media, in the
        // STATE_CONFIRMED case of updateCallState.
        dialpadButton.setEnabled(false);
        TextView missmText = (TextView) findViewById(R.id.missm_text);
        missmText.setTypeface(brandFont);

        displayedNumber = readDialedNumber();

        if (contactId > 0) {
            displayName = contactLookup.nameForId(contactId);
        } else {
            displayName = contactLookup.nameForNumber(displayedNumber);
        }

        if (displayName != null) {
            dialedNumberView.setText(displayName);
            dialedNumberView2.setText(displayedNumber);
        } else {
            dialedNumberView.setText(displayedNumber);
            dialedNumberView2.setText("");
            dialedNumberView2.setVisibility(View.GONE);
        }

        updateStatusText();
    }

    /**
     * Returns the unmodified "dialedNumber" extra, or null if the intent has none.
     */
    private String readDialedNumber() {
        return getIntent().getStringExtra("dialedNumber");
    }

    /**
     * Tears down what the screen holds and runs from onDestroy. Still-active sessions are declined
     * with SIP 603. Each receiver is unregistered only if returnToDialpad has not already done so,
     * and the service is unbound only under the same condition onResume binds.
     */
    private void releaseResources() {
        activityAlive.set(false);

        try {
            // Any exception here, including one from a null sipService, is swallowed so that the
            // remaining cleanup still runs.
            for (SipCallSession activeSession : sipService.getCalls()) {
                if (activeSession.isActive()) {
                    sipService.hangup(activeSession.getCallId(), 603);
                }
            }
        } catch (Exception e) {
        }

        new NotificationHelper(this).cancel("com.callator.android.phone.action.DIALER");

        // returnToDialpad may already have unregistered and nulled these receivers. The null
        // checks avoid a second unregisterReceiver, which throws for an unknown receiver.
        if (callReceiver != null) {
            unregisterReceiver(callReceiver);
            callReceiver = null;
        }

        if (registrationReceiver != null) {
            unregisterReceiver(registrationReceiver);
            registrationReceiver = null;
        }

        // When waitForSip is still true, this instance never bound the service, so it neither
        // unbinds nor stops the tone player.
        if ((!waitForSip) && (!skipBind)) {
            try {
                host.unbindService(sipServiceConnection);
            } catch (Exception e) {
            }
            dtmfPlayer.stop();
        }

        // Cancels the delayed finish scheduled by onClickEndCall, so it cannot fire after destroy.
        if (hangupTimer != null) {
            hangupTimer.cancel();
            hangupTimer = null;
            hangupTask = null;
        }

        // Only a held lock is released. The fields are cleared inside that branch, so a lock that
        // is not held keeps its references.
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
                wakeLock = null;
                sessionTracker = null;
            }
        }

        Logger.info("newsipservicelog", "unregister sip service from callprogress");
    }

    /**
     * Starts the call if the state allows it, otherwise stops it. The state is set to REGISTERED
     * just before the test, so the startCall branch is taken and startCall's own guard passes.
     * Errors are logged, not thrown.
     */
    final void toggleCall() {
        CallIntentFactory.callState = CallState.REGISTERED;
        updateStatusText();

        if (CallIntentFactory.callState == CallState.REGISTERED) {
            try {
                startCall();
            } catch (Exception e) {
                Logger.error(logTag, "Error when starting call", e);
            }
        } else if (CallIntentFactory.callState == CallState.IN_CALL) {
            try {
                stopCall();
            } catch (Exception e) {
                Logger.error(logTag, "Error when stopping call", e);
            }
        }
    }

    /**
     * Offers to buy credit after a capped call, and both buttons close this screen; the positive
     * one first opens the purchase tabs. The dialog cannot be cancelled, so a button is the only
     * way out.
     */
    private void showBuyCreditDialog() {
        String buyCreditString = getResources().getString(R.string.recall_view_text);
        final AlertDialog.Builder buycreditBuilder = new AlertDialog.Builder(this);
        buycreditBuilder.setCancelable(false);
        buycreditBuilder.setTitle(getResources().getString(R.string.tab_buy));
        buycreditBuilder.setMessage(buyCreditString);
        buycreditBuilder.setNegativeButton(
                getResources().getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialogShowing = false;
                        finish();
                        return;
                    }
                });
        buycreditBuilder.setPositiveButton(
                getResources().getString(R.string.multiple_package_buy), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent is = new Intent(CallProgressActivity.this,
                                MPP_TabActivity.class);
                        startActivity(is);
                        dialogShowing = false;
                        finish();
                    }
                });

        // Posted to the decor view, so the dialog shows on a later pass of the main loop.
        // dialogShowing is set at that moment, which also holds back the delayed finish from
        // onClickEndCall.
        getWindow().getDecorView().post(new Runnable() {
            public void run() {
                dialogShowing = true;
                buycreditBuilder.show();
            }
        });
    }

    /**
     * Reads the current media state from the service and pushes it to the mute and speaker
     * toggles, but only when it differs from the last state read. Before that, it refreshes
     * activeSession from the cached sessions, and the last entry that has not ended wins. It is
     * synchronized on this activity together with updateCallState.
     */
    final synchronized void updateMediaState() {
        if (sipService == null) {
            return;
        }
        if (sessions != null) {
            if (sessions != null) {
                for (SipCallSession tmpSession : sessions) {
                    if (!tmpSession.isAfterEnded()) {
                        activeSession = tmpSession;
                    }
                }
            }
        }

        try {
            MediaState tmpMediaState = sipService.getCurrentMediaState();

            // Under the equals contract, the null mediaState of the first pass compares unequal,
            // so the first state read is applied.
            if (!tmpMediaState.equals(mediaState)) {
                SipCallSession session = findActiveSession();
                mediaState = tmpMediaState;
                int callState = -1;

                if (session != null) {
                    callState = session.getCallState();
                }

                applyMediaState(mediaState);

            }
        } catch (RemoteException e) {
            Logger.error(logTag, "Error getting media state", e);
        }
    }

    /**
     * As a side effect, refreshes activeSession with the last entry of sessions that has not
     * ended. The value it returns is null in every case, so a caller that tests the result takes
     * its null branch; stopCall then returns to the dial pad.
     */
    private SipCallSession findActiveSession() {
        if (sessions != null) {
            for (SipCallSession tmpSession : sessions) {
                if (!tmpSession.isAfterEnded()) {
                    activeSession = tmpSession;
                }
            }
        }

        return null;
    }

    /**
     * Handles each call-changed broadcast on the main thread through callEventHandler. It picks
     * activeSession, starts the PSTN fallback on a 404, then updates the screen, flags and
     * analytics from the call state, and records whether media went active. Nothing happens until
     * the service has connected. It expects sessions to be non-null by the copy loop, which holds
     * once callReceiver has fetched it.
     */
    final synchronized void updateCallState() {
        Logger.info("callinfo", "Service Connected : " + serviceBound);

        if (!serviceBound) {
            return;
        }

        // Records that an update arrived with the service bound. onClickEndCall uses it to choose
        // between a delayed finish and an immediate one.
        this.serviceReady = true;

        if (sessions != null) {
            for (SipCallSession tmpSession : sessions) {
                Logger.info("calltrace", "call state: " + tmpSession.getLastStatusCode());

                if (!tmpSession.isAfterEnded()) {
                    activeSession = tmpSession;
                }
            }
        }

        Logger.info("calltrace", "current call is"
                + ((activeSession == null) ? false : true));

        ArrayList<SipCallSession> sessionsList = new ArrayList<SipCallSession>();

        for (SipCallSession callSession : sessions) {
            sessionsList.add(callSession);
        }

        // SessionComparator decides the order. When every session has ended, the last one after
        // sorting becomes active.
        Collections.sort(sessionsList, new SessionComparator(this));

        if ((activeSession == null) && (sessionsList.size() > 0)) {
            activeSession = sessionsList.get(sessionsList.size() - 1);
        }

        if (activeSession!= null) {
            Logger.info(logTag, "Active call is "
                    + activeSession.getCallId());

            int callState = activeSession.getCallState();
            Logger.info("callinfo", "Call State is : " + callState);

            // if the 404 is sent then starting the PSTN call
            if (activeSession.getLastStatusCode() == 404 && !pstnCalled)
            {
                Logger.info("calltrace", "pstn call is made to " + activeSession
                        .getRemoteContact()
                        + " with call ID " + activeSession.getCallId());
                // 404 is SIP Not Found. pstnDestination also selects the two-option dialog and
                // turns on the destination check in returnToDialpad.
                pstnDestination = true;
                startPstnFallback(false);
            }

            switch (callState) {
                case SipCallSession.STATE_NULL:
                case SipCallSession.STATE_DISCONNECTED:
                    Logger.info(logTag,
                            "Active call session is disconnected or null wait for quit...");

                    dialpadButton.setEnabled(false);

                    Logger.info(logTag, "Acgive Call Session is : "
                            + activeSession.getLastStatusCode());

                    // SIP 500, 503 and 408 (server error, unavailable, timeout) mark the callee as
                    // unreachable, which leads to the fallback dialog. 486 (Busy Here) leads to
                    // the busy toast instead.
                    if ((activeSession.getLastStatusCode() == 500)
                            || (activeSession.getLastStatusCode() == 503)
                            || (activeSession.getLastStatusCode() == 408)) {
                        notAvailable = true;
                    } else if ((activeSession.getLastStatusCode() == 486)) {
                        lineBusy = true;
                    }
                    // While a PSTN fallback is being set up, the disconnect of the old SIP call
                    // must not end the screen or log the call end.
                    if (!pstnDialing) // if no long need to call pstn call
                    {
                        CallIntentFactory.callState = CallState.CALL_DISCONNECTED;
                        Logger.info(logTag, "Last status Code : "
                                + activeSession.getLastStatusCode());

                        if (uiHandler != null) {
                            uiHandler.removeCallbacks(durationUpdater);
                            uiHandler = null;
                        }

                        // Logs the end with the time measured by the ticker, which is 0 if the
                        // call never connected.
                        logCallEnd();

                        if (outgoingPending) {
                            callStatusView.setText(getString(R.string.call_state_disconnected));
                        }

                        // After 100 ms on the Timer thread, the screen closes unless notAvailable
                        // is set. In that case the fallback dialog shown by updateStatusText below
                        // stays open, and the flag is reset for the next attempt.
                        final Timer dialchoiceTimer = new Timer();
                        TimerTask timerTask = new TimerTask() {
                            public void run() {
                                Logger.info("callinfo", "isNotAvailable : " + notAvailable);

                                if (!notAvailable) {
                                    Logger.info("calltrace", "back to dialpad is called 2");
                                    returnToDialpad();
                                    backedOut = true;
                                } else {
                                    notAvailable = false;
                                }
                            }
                        };

                        dialchoiceTimer.schedule(timerTask, 100);
                    }
                    // With CALL_DISCONNECTED set above, this shows the fallback dialog or the busy
                    // toast. During a fallback the state is unchanged, so only the text is
                    // refreshed.
                    updateStatusText();

                    Logger.info("calltrace", "iscalltoPSTN :" + pstnDialing);

                    if (pstnDialing && !pstnCalled) {
                        Logger.info("calltrace", "iscalltoPSTN is changed to false and isPSTNCalled is "
                                + pstnCalled);
                        pstnDialing = false;

                    }

                    break;
                case SipCallSession.STATE_CALLING:
                    // The new call is now ringing out, so a later disconnect is handled as a real
                    // end.
                    pstnDialing = false;
                    setControlsEnabled(true);
                    Logger.info(logTag, "InvState.CALLING");
                    callStatusView.setText(getString(R.string.call_state_calling));
                    break;
                case SipCallSession.STATE_INCOMING:
                    Logger.info(logTag, "InvState.INCOMING");
                    break;
                case SipCallSession.STATE_EARLY:
                    Logger.info(logTag, "InvState.EARLY");
                    callStatusView.setText(getString(R.string.call_state_early));

                    if (!activeSession.isIncoming())
                    {
                        setControlsEnabled(true);
                    } // else no change

                    break;

                case SipCallSession.STATE_CONNECTING:
                    Logger.info(logTag, "InvState.CONNECTING");
                    setControlsEnabled(true);
                    break;

                case SipCallSession.STATE_CONFIRMED:
                    setControlsEnabled(true);
                    SessionManager sessionManager = SessionManager.getInstance(getApplicationContext());

                    // An ack goes to the same number through SessionManager, logging in first when
                    // its client is not authenticated.
                    if (!(sessionManager.getClient() != null && sessionManager.getClient().isAuthenticated())) {
                        //reauthenticate here
                        LoginTask task = new LoginTask();
                        task.login(preferences, getApplicationContext());
                        sessionManager.sendAck(normalizedNumber);
                    } else {
                        //client is connected
                        sessionManager.sendAck(normalizedNumber);
                    }

                    // mediaActive is set by the media switch below. So when a session reaches
                    // CONFIRMED and active media in the same update, the ticker and IN_CALL start
                    // on the next update.
                    if (mediaActive) {
                        // Ensures callStartTime and the first tick happen once. remoteAnswered
                        // also makes stopCall send bye rather than cancel.
                        if (!remoteAnswered) {
                            callStartTime = SystemClock.uptimeMillis();

                            if (uiHandler != null) {
                                // The first tick comes after 100 ms; each tick then reschedules
                                // itself on whole-second boundaries.
                                uiHandler.postDelayed(durationUpdater, 100);
                            }

                            remoteAnswered = true;
                        }

                        dialpadButton.setEnabled(true);
                        CallIntentFactory.callState = CallState.IN_CALL;
                        updateStatusText();
                        callConnected = true;
                    }

                    // The Flurry duration event opened here is closed in returnToDialpad. Its name
                    // follows the route, PSTN once the fallback has been used.
                    if (callConnected) {

                        if (pstnCalled) {
                            FlurryAgent.logEvent("PSTN_CALL_SUCCESSFUL");
                            FlurryAgent.logEvent("PSTN_CALL_DURATION", true);

                        } else {
                            FlurryAgent.logEvent("PLINGM_CALL_SUCCESSFUL");
                            FlurryAgent.logEvent("PLINGM_CALL_DURATION", true);

                        }
                    }
                    Logger.info(logTag, "InvState.CONFIRMED");
                    break;
            }

            // Only MEDIA_ACTIVE changes any state here; the other cases just log.
            switch (activeSession.getMediaStatus()) {
                case SipCallSession.MEDIA_NONE:
                    Logger.info(logTag, "MediaState.NONE");
                    break;
                case SipCallSession.MEDIA_ACTIVE:
                    mediaActive = true;
                    Logger.info(logTag, "MediaState.ACTIVE");
                    break;
                case SipCallSession.MEDIA_LOCAL_HOLD:
                    Logger.info(logTag, "MediaState.LOCAL_HOLD");
                    break;
                case SipCallSession.MEDIA_REMOTE_HOLD:
                    Logger.info(logTag, "MediaState.REMOTE_HOLD");
                    break;
                case SipCallSession.MEDIA_ERROR:
                    Logger.info(logTag, "MediaState.ERROR");
                    break;
            }
        }

        // After the user hangs up, each later update sends another 603 hang-up for activeSession.
        if ((userHungUp) && (activeSession!= null)) {
            try {
                Logger.info(
                        "calltrace",
                        "call disconnected 3:" + activeSession.getRemoteContact()
                                + " with state "
                                + activeSession.getCallState()
                                + " with call id: " + activeSession.getCallId()
                );

                sipService.hangup(activeSession.getCallId(), 603);
            } catch (RemoteException e) {
                Logger.error(logTag, "Error when hanging up", e);
            }
        }
    }

    /**
     * Asks the server, through destinationRequester, about dialedNumber as formatted by
     * ContactFormatter, and stores the "status" field of the response body in destinationStatus.
     * Only a response with status 0 and a readable body changes the field. Request and JSON errors
     * leave the previous value in place.
     */
    private void checkDestination() { // Check Destination

        JSONObject response;

        try {
            response = destinationRequester.request(ContactFormatter.format(
                    this.getApplicationContext(), dialedNumber, false),
                    preferences);
        } catch (Exception re) {
            Logger.info(logTag, re.toString());
            return;
        }

        int status;
        JSONObject json = null;
        RegisterRequest res = new RegisterRequest();
        status = res.getStatus(response);

        if (status == 0) {
            try {
                json = res.getBody(response);
            } catch (JSONException e) {
            }

            if (json != null) {
                try {
                    destinationStatus = json.getString("status");
                    Logger.info(logTag,
                            "Status for CheckForDestination is : " + status);
                } catch (JSONException e) {
                }
            }
        }
    }

    /**
     * Starts ACTION_CALL with the raw "dialedNumber" extra as a tel: URI, then finishes. If the
     * intent cannot be started, the error is logged and the screen stays open.
     */
    private void dialInNativeApp() { // Start Dial in Native Application

        try {
            final Intent intent = new Intent(
                    Intent.ACTION_CALL,
                    Uri.parse("tel:"
                            + getIntent().getExtras().getString(
                            "dialedNumber")));

            startActivity(intent);
            Logger.info("calltrace", "finish12 called");
            finish();
        } catch (Exception e) {
            Logger.error(logTag, "Failed to invoke call", e);
        }
    }

    /**
     * Passes the Android key code, not a digit, to the service for the active call. Without a
     * service or a session it does nothing, and remote failures are ignored.
     */
    protected void sendDtmf(int keyCode) { // Sending DTMF
        if ((sipService == null) || (activeSession == null)) {
            return;
        }

        try {
            sipService.sendDtmf(activeSession.getCallId(), keyCode);
        } catch (RemoteException e) {
        }
    }

    /**
     * Stores the state and mirrors it on the toggles. Each toggle is enabled by the matching
     * capability and checked by the current mute or speakerphone setting.
     */
    public void applyMediaState(MediaState state) {
        this.mediaState = state;
        this.muteToggle.setEnabled(state.canMicrophoneMute);
        this.muteToggle.setChecked(state.isMicrophoneMute);

        this.speakerToggle.setEnabled(state.canSpeakerphoneOn);
        this.speakerToggle.setChecked(state.isSpeakerphoneOn);
    }

    /**
     * Before any media state is known, the flag alone decides. After that, a toggle is enabled
     * only when the flag and its capability are both true; for example, with canSpeakerphoneOn
     * false the speaker toggle stays disabled.
     */
    public void setControlsEnabled(boolean isEnable) {
        if (mediaState == null) {
            speakerToggle.setEnabled(isEnable);
            muteToggle.setEnabled(isEnable);
        } else {
            speakerToggle.setEnabled(mediaState.canSpeakerphoneOn && isEnable);
            muteToggle.setEnabled(mediaState.canMicrophoneMute && isEnable);
        }
    }

    public void afterTextChanged(Editable editable) {
    }

    /**
     * Maps CallIntentFactory.callState to the status text. CALL_DISCONNECTED is consumed: the
     * state goes back to REGISTERED, so a later call shows the connecting text instead of
     * repeating the dialog or toast.
     */
    public void updateStatusText() {
        switch (CallIntentFactory.callState) {
            case REGISTERED:
            case INITIALIZED:
            case UNINITIALIZED:
                callStatusView.setText(getString(R.string.call_state_connecting));
                break;

            case IN_CALL:
                callStatusView.setText(getString(R.string.call_state_connected));
                break;

            case CALL_DISCONNECTED:
                CallIntentFactory.callState = CallState.REGISTERED;

                if ((!callConnected) && (!userHungUp)) {
                    if (notAvailable) {
                        // removeDialog discards the cached dialogs 0 and 1, so showDialog builds a
                        // fresh one.
                        if (!dialogShowing) {
                            removeDialog(0);
                            removeDialog(1);
                            showFallbackDialog(pstnDestination);
                        }
                    } else if (lineBusy) {
                        Toast.makeText(this, R.string.call_state_busy, Toast.LENGTH_SHORT)
                                .show();
                    }
                }

                break;
        }
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Dials the callee unless the state says a call is already starting or running. App calls send
     * an invite through SessionManager, logging in first if needed, and dial with "**5". Calls
     * flagged isPSTNCall skip the invite and dial with "**2". Both use the "00" form from
     * normalizeNumber, turn on echo cancellation and leave the state at IN_CALL.
     */
    public void startCall() throws RemoteException {

        if (sipService == null) {
            return;
        }

        String callee = normalizeNumber(dialedNumber);

        if (CallIntentFactory.callState == CallState.INITIALIZED
                || CallIntentFactory.callState == CallState.UNINITIALIZED
                || CallIntentFactory.callState == CallState.IN_CALL) {
            return;
        }

        if (sipService != null) {
            if (pstnCall) {
                sipService.makeCall("**2" + callee, CallOptions.defaults());
            } else {

                SessionManager sessionManager = SessionManager.getInstance(getApplicationContext());

                if (!(sessionManager.getClient() != null && sessionManager.getClient().isAuthenticated())) {
                    //reauthenticate here
                    LoginTask task = new LoginTask();
                    task.login(preferences, getApplicationContext());
                    sessionManager.sendInvite(normalizedNumber);
                } else {
                    //client is connected
                    sessionManager.sendInvite(normalizedNumber);
                }

                sipService.makeCall("**5" + callee, CallOptions.defaults());
            }

            Logger.info(logTag, "making call to the number = "
                    + callee);
            System.out.println("making call to the number = "
                    + callee);

            sipService.setEchoCancellation(true);
            outgoingPending = true;
        } else {
            Logger.error(logTag, "service was Null");
        }

        CallIntentFactory.callState = CallState.IN_CALL;
    }

    /**
     * Ends the current attempt. With an active session, it declines that session with SIP 603 and
     * tells SessionManager: cancel if the remote never answered, bye if it did. Without one, it
     * consults findActiveSession, and with no session it returns to the dial pad. In every branch
     * the state becomes REGISTERED and the ticker stops, while callEnding stays set so onClick
     * ignores the controls.
     */
    public void stopCall() throws RemoteException {
        Logger.info(logTag, "stopCall() called ");
        callEnding = true;
        if (activeSession != null) {
            Logger.info(
                    "calltrace",
                    "call disconnected 1:" + activeSession.getRemoteContact()
                            + " with state "
                            + activeSession.getCallState()
                            + " with call id: " + activeSession.getCallId()
            );

            int response = sipService.hangup(activeSession.getCallId(), 603);

            final SessionManager sessionManager = SessionManager.getInstance(getApplicationContext());
            // The SessionManager messages, and any login before them, run on a separate thread, so
            // the hang-up continues without waiting for them.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (!remoteAnswered) {
                        if (sessionManager.getClient() != null && sessionManager.getClient().isAuthenticated()) {
                            Logger.info("XMPPClient", "sending cancel request");
                            sessionManager.sendCancel(normalizedNumber);
                        } else {
                            LoginTask task = new LoginTask();
                            task.login(preferences, getApplicationContext());
                            Logger.info("XMPPClient", "sending cancel request");
                            sessionManager.sendCancel(normalizedNumber);
                        }
                    } else {
                        if (sessionManager.getClient() != null && sessionManager.getClient().isAuthenticated()) {
                            Logger.info("XMPPClient", "sending bye request");
                            sessionManager.sendBye(normalizedNumber);
                        } else {
                            LoginTask task = new LoginTask();
                            task.login(preferences, getApplicationContext());
                            Logger.info("XMPPClient", "sending bye request");
                            sessionManager.sendBye(normalizedNumber);
                        }
                    }
                }
            });
            thread.start();
            Logger.info(logTag, "End Call response is : " + response);
        } else {
            SipCallSession session = findActiveSession();

            if (session == null) {
                Logger.info("calltrace", "back to dialpad is called1");
                returnToDialpad();
            } else {
                Logger.info(
                        "calltrace",
                        "call disconnected 2:" + activeSession.getRemoteContact()
                                + " with state "
                                + activeSession.getCallState()
                                + " with call id: " + activeSession.getCallId()
                );

                int response = sipService.hangup(session.getCallId(), 603);
                Logger.info(logTag, "else case End Call response is : " + response);
            }
        }

        CallIntentFactory.callState = CallState.REGISTERED;

        if (uiHandler != null) {
            uiHandler.removeCallbacks(durationUpdater);
            uiHandler = null;
        }
    }

    /**
     * Leaves the call screen after a call ends, unless a capped destination needs the credit
     * dialog. On the way it may wake the screen, unregisters both receivers, sets the result, may
     * open a full-screen ad, and closes the Flurry duration event or logs a failure before
     * finishing.
     */
    public void returnToDialpad() // Backing to Dialer
    {
        Logger.info(logTag, "Back To Dial pad called..");

        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        // With the screen off, it takes a wake lock that turns the screen on and keeps it bright
        // until releaseResources releases it. The lock is not reference counted, so one release
        // frees it.
        if (!powerManager.isScreenOn()) {
            wakeLock = powerManager.newWakeLock((PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE
                    | PowerManager.SCREEN_BRIGHT_WAKE_LOCK), "com.callator.IncomingCallActivity");
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire();
            sessionTracker.reset();
        }

        if (!(callReceiver == null)) {
            unregisterReceiver(callReceiver);
            callReceiver = null;
        }

        if (registrationReceiver != null) {
            unregisterReceiver(registrationReceiver);
            registrationReceiver = null;
        }

        setResult(resultCode);

        // Only calls shorter than 15000 ms to a destination that produced a 404 get the check. For
        // example, after 9000 ms with status CAP, the credit dialog opens and this method returns,
        // leaving finish to the dialog's buttons.
        if ((elapsedMillis < 15000) && (pstnDestination)) {
            Logger.info(logTag, "Making check destination call: isPSTNNumber: " + pstnDestination);
            checkDestination();

            if (destinationStatus != null) {
                if (destinationStatus.length() > 0) {
                    if (destinationStatus.equals("CAP")) {
                        showBuyCreditDialog();
                        return;
                    }
                }
            }
        }

        // Ads follow app calls only. An interval of -1 turns them off. Otherwise the interval is
        // compared directly with elapsedMillis, so with an interval of 30000, a call of 45000 ms
        // opens the ad.
        if (!pstnCalled && !pstnCall) {
            int interval = AdConfig.get().getInterval();

            if (interval != -1 && elapsedMillis >= interval) {
                startActivity(new Intent(this, PlingmFullScreenAdActivity.class));
            }
        }

        if (callConnected) {
            if (pstnCalled) {
                FlurryAgent.endTimedEvent("PSTN_CALL_DURATION");
            } else {
                FlurryAgent.endTimedEvent("PLINGM_CALL_DURATION");
            }
        } else {
            if (pstnCalled) {
                FlurryAgent.logEvent("PSTN_CALL_FAILED");
            } else {
                FlurryAgent.logEvent("PLINGM_CALL_FAILED");
            }
        }

        Logger.info("calltrace", "finish11 called");
        finish();
    }

    /**
     * Writes an outgoing-call entry with the contact id, display name, raw number and own account
     * number. The returned id is narrowed to int and kept for logCallEnd.
     */
    public void logCallStart() {
        AppInitializer appInitializer = AppInitializer.getInstance();
        String number = getIntent().getStringExtra("dialedNumber");
        CallDirection direction = CallDirection.OUTGOING;
        this.callLogId = (int)appInitializer.logStart(this.contactId, this.displayName, number, direction, 0L, this.preferences.getAccount().getNumber(), 0L);
    }

    /**
     * Records elapsedMillis against that entry; the value is 0 if the ticker never ran.
     */
    public void logCallEnd() {
        AppInitializer appInitializer = AppInitializer.getInstance();
        appInitializer.logEnd(this.elapsedMillis, this.callLogId);
    }

    /**
     * Handles the mute, speaker and dial-pad buttons while no hang-up is in progress. The toggles
     * send their new checked state to the service, and the dial-pad button opens dialog 2. Without
     * a bound service, a press only changes how the toggle looks.
     */
    @Override
    public void onClick(View view) {
        final ToggleButton muteButton;
        final ToggleButton speakerButton;
        final int viewId = view.getId();

        if (!callEnding) {
            switch (viewId) {
                case R.id.call_toggle_mute:
                    if (sipService != null) {
                        try {
                            muteButton = (ToggleButton) view;
                            sipService.setMicrophoneMute(muteButton.isChecked());
                        } catch (RemoteException e) {
                            Logger.error(logTag, "Error changing microphone mute status", e);
                        }
                    }
                    break;

                case R.id.call_btn_dialpad:
                    if (sipService != null) {
                        showDialog(2);
                    }

                    break;

                case R.id.call_toggle_speaker:
                    if (sipService != null) {
                        try {
                            speakerButton = (ToggleButton) view;
                            sipService.setSpeakerphoneOn(speakerButton.isChecked());
                        } catch (RemoteException e) {
                            Logger.error(logTag, "Error changing speaker mute status", e);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Ends the call at the user's request, doing the hang-up only once. If an update has arrived
     * with the service bound or a session exists, and the network is up and the screen has not
     * already backed out, a 60000 ms timer finishes the screen unless a dialog is open. Otherwise
     * it finishes at once.
     */
    public void onClickEndCall(View view) {
        Logger.info(logTag, "User declined incoming call");
        callStatusView.setText(getString(R.string.call_state_disconnected));

        if (!userHungUp) {
            try {
                userHungUp = true;
                stopCall();
                setResult(resultCode);
            } catch (Exception e) {
                Logger.info(logTag, "Error when ending call", e);
            }
        }

        if (serviceReady || (activeSession!= null)) {
            if (!backedOut && ConnectivityHelper.isConnected(this)) {
                hangupTimer = new Timer();
                hangupTask = new TimerTask() {
                    public void run() {
                        if (!dialogShowing) {
                            finish();
                        }

                        Logger.info(logTag, "Finished due to the TimerTask");
                    }
                };
                hangupTimer.schedule(hangupTask, 60000);
            } else {
                Logger.info("calltrace", "finish9 called");
                finish();
            }
        } else {
            Logger.info("calltrace", "finish9 called");
            finish();
        }
    }

    /**
     * For each dial-pad key, plays its local tone (digits 0 to 9 by value, star 10, pound 11),
     * echoes the key into the text field and sends DTMF, in that order. Other views are ignored.
     */
    public void onClickNumber(View view) {
        int viewId = view.getId();

        switch (viewId) {
            case R.id.btn_dialpad_0:
                dtmfPlayer.playTone(0);
                sendKeyPress(KeyEvent.KEYCODE_0);
                sendDtmf(KeyEvent.KEYCODE_0);
                break;
            case R.id.btn_dialpad_1:
                dtmfPlayer.playTone(1);
                sendKeyPress(KeyEvent.KEYCODE_1);
                sendDtmf(KeyEvent.KEYCODE_1);
                break;
            case R.id.btn_dialpad_2:
                dtmfPlayer.playTone(2);
                sendKeyPress(KeyEvent.KEYCODE_2);
                sendDtmf(KeyEvent.KEYCODE_2);
                break;
            case R.id.btn_dialpad_3:
                dtmfPlayer.playTone(3);
                sendKeyPress(KeyEvent.KEYCODE_3);
                sendDtmf(KeyEvent.KEYCODE_3);
                break;
            case R.id.btn_dialpad_4:
                dtmfPlayer.playTone(4);
                sendKeyPress(KeyEvent.KEYCODE_4);
                sendDtmf(KeyEvent.KEYCODE_4);
                break;
            case R.id.btn_dialpad_5:
                dtmfPlayer.playTone(5);
                sendKeyPress(KeyEvent.KEYCODE_5);
                sendDtmf(KeyEvent.KEYCODE_5);
                break;
            case R.id.btn_dialpad_6:
                dtmfPlayer.playTone(6);
                sendKeyPress(KeyEvent.KEYCODE_6);
                sendDtmf(KeyEvent.KEYCODE_6);
                break;
            case R.id.btn_dialpad_7:
                dtmfPlayer.playTone(7);
                sendKeyPress(KeyEvent.KEYCODE_7);
                sendDtmf(KeyEvent.KEYCODE_7);
                break;
            case R.id.btn_dialpad_8:
                dtmfPlayer.playTone(8);
                sendKeyPress(KeyEvent.KEYCODE_8);
                sendDtmf(KeyEvent.KEYCODE_8);
                break;
            case R.id.btn_dialpad_9:
                dtmfPlayer.playTone(9);
                sendKeyPress(KeyEvent.KEYCODE_9);
                sendDtmf(KeyEvent.KEYCODE_9);
                break;
            case R.id.btn_dialpad_star:
                dtmfPlayer.playTone(10);
                sendKeyPress(KeyEvent.KEYCODE_STAR);
                sendDtmf(KeyEvent.KEYCODE_STAR);
                break;
            case R.id.btn_dialpad_pound:
                dtmfPlayer.playTone(11);
                sendKeyPress(KeyEvent.KEYCODE_POUND);
                sendDtmf(KeyEvent.KEYCODE_POUND);
                break;
        }
    }

    /**
     * Sets up the outgoing-call screen from the intent extras. Flags are reset and the sound
     * context is set before super.onCreate. finish() does not stop this method, so after an early
     * finish the receivers are still registered, and releaseResources in onDestroy removes them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.info(logTag, "onCreate");
        activityAlive.set(true);
        this.preferences = new Preferences(this);
        this.callConnected = false;
        this.mediaActive = false;
        this.userHungUp = false;
        this.notAvailable = false;
        this.lineBusy = false;
        this.pstnDialing = false;
        AndroidSoundManager.setContext(this);
        super.onCreate(savedInstanceState);
        this.contactLookup = ComposeIntentFactory.from(this).getLookup();
        this.dtmfPlayer = new AudioRouteController(this, false);
        this.destinationRequester = new ActivityHelper(this);

        this.dialedNumber = getIntent().getStringExtra("dialedNumber");
        this.contactId = getIntent().getLongExtra("contactId", 0L);

        this.waitForSip = getIntent().getBooleanExtra("waitForSIP", false);
        this.pstnCall = getIntent().getBooleanExtra("isPSTNCall", false);
        this.brandFont = Typeface.createFromAsset(getAssets(), "rabiohead.ttf");

        // initViews needs contactLookup and brandFont, which are set above.
        initViews();

        try {
            if (dialedNumber == null) {
                Logger.info("calltrace", "finish7 called");
                finish();
            }

            RegisterRequest request = new RegisterRequest();
            request.register(preferences);
            dialedNumber = ContactFormatter.format(this, dialedNumber, "localInternationalRegex", false);
            this.normalizedNumber = dialedNumber;

            // Strips one leading "00". For example, "00491234" gives "491234", which is then
            // compared with the account number to block a call to oneself.
            normalizedNumber = normalizedNumber.startsWith("00") ? normalizedNumber.replaceFirst("00", "") : normalizedNumber;

            String number = this.preferences.getAccount().getNumber();

            if (normalizedNumber.equalsIgnoreCase(number)) {
                selfCall = true;
                Toast.makeText(this, R.string.self_calling_blocked, Toast.LENGTH_LONG).show();
                Logger.info("calltrace", "finish8 called");
                finish();
            }
        } catch (StatusException e) {
            Logger.error(logTag, "Error during initialization", e);
        } catch (SocketTimeoutException e) {

        } catch (NullPointerException e) {
            finish();
        }

        // A call to oneself gets no log entry.
        if (!selfCall) {
            logCallStart();
        }

        // One receiver with three filters: call changes, media changes and the SHOW_SAS action. A
        // single unregisterReceiver call later removes all three.
        registerReceiver(this.callReceiver, new IntentFilter(
                SipService.ACTION_CALL_CHANGED));
        registerReceiver(this.callReceiver, new IntentFilter(
                SipService.ACTION_MEDIA_CHANGED));
        registerReceiver(this.callReceiver, new IntentFilter(
                "com.callator.android.service.SHOW_SAS"));
        sessionTracker = SessionTracker.get(this);
    }

    /**
     * Builds dialog 0 (low cost or GSM), dialog 1 (free, low cost or GSM) and dialog 2 (the
     * in-call dial pad). Cancelling dialog 0 or 1, or pressing its cancel button, closes the
     * screen, and dialog 1 also logs a failed app call. A row click clears dialogShowing, runs
     * handleStep and removes the dialog, so its next showing is rebuilt with fresh labels.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        View titleView, listView;
        Dialog dialog;
        ListView callListView, fallbackListView;
        LayoutInflater inflater = LayoutInflater.from(this);
        switch (id) {
            case 0:
                dialogShowing = true;

                titleView = inflater.inflate(R.layout.dialog_header, null);
                listView = inflater.inflate(R.layout.dialog_listview, null, false);
                fallbackListView = (ListView) listView.findViewById(R.id.dialog_list);
                fallbackCallOptions = new String[2];
                fallbackCallOptions[0] = getResources().getString(R.string.low_cost_call);
                fallbackCallOptions[1] = getResources().getString(R.string.gsm_call);
                fallbackListView.setAdapter(new ArrayAdapter<String>(this, R.layout.dialog_text, fallbackCallOptions));
                fallbackListView.setOnItemClickListener(new ListView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        dialogShowing = false;
                        dialChoice = position;
                        handleStep(dialChoice + 1);
                        removeDialog(0);
                    }
                });

                dialog = new AlertDialog.Builder(this)
                        .setCustomTitle(titleView)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                Logger.info("calltrace", "finish4 called");
                                finish();
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialogShowing = false;
                                Logger.info("calltrace", "finish5 called");
                                finish();
                            }
                        })
                        .setView(listView)
                        .create();
                break;

            case 1:
                dialogShowing = true;

                titleView = inflater.inflate(R.layout.dialog_header, null);
                listView = inflater.inflate(R.layout.dialog_listview, null, false);
                callListView = (ListView) listView.findViewById(R.id.dialog_list);
                freeCallOptions = new String[3];
                freeCallOptions[0] = getResources().getString(R.string.free_call);
                freeCallOptions[1] = getResources().getString(R.string.low_cost_call);
                freeCallOptions[2] = getResources().getString(R.string.gsm_call);
                callListView.setAdapter(new ArrayAdapter<String>(this, R.layout.dialog_text, freeCallOptions));
                callListView.setOnItemClickListener(new ListView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        dialogShowing = false;
                        dialChoice = position;
                        handleStep(dialChoice);
                        removeDialog(1);
                    }
                });

                dialog = new AlertDialog.Builder(this)
                        .setCustomTitle(titleView)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                Logger.info("calltrace", "finish2 called");
                                FlurryAgent.logEvent("PLINGM_CALL_FAILED");
                                finish();
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialogShowing = false;
                                FlurryAgent.logEvent("PLINGM_CALL_FAILED");
                                Logger.info("calltrace", "finish3 called");
                                finish();
                            }
                        })
                        .setView(listView)
                        .create();
                break;

            case 2:
                final View view = inflater.inflate(R.layout.dtmf_layout, null);
                dtmfInput = (EditText) view.findViewById(R.id.dialpad_value);
                // The hide button removes dialog 2, so each reopened dial pad is rebuilt and
                // starts empty.
                dtmfInput.getText().clear();

                final PhoneNumberFormattingTextWatcher textWatcherFormat = new PhoneNumberFormattingTextWatcher();

                dtmfInput.addTextChangedListener(textWatcherFormat);
                dtmfInput.addTextChangedListener(this);
                // DialerKeyListener accepts only dial characters. With focus and cursor off, text
                // enters only through sendKeyPress.
                dtmfInput.setKeyListener(DialerKeyListener.getInstance());
                dtmfInput.setCursorVisible(false);
                dtmfInput.setFocusable(false);
                dtmfInput.setLongClickable(false);
                dtmfHideButton = (Button) view.findViewById(R.id.call_btn_dialpad_hide);
                dtmfHideButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        removeDialog(2);
                    }
                });

                dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
                dialog.setContentView(view);
                dialog.show();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onDestroy() {
        Logger.info(logTag, "onDestroy");
        Logger.info("calltrace", "telephony state "
                + CallIntentFactory.callState);

        this.releaseResources();
        super.onDestroy();
    }

    /**
     * A long press on 0 puts a plus into the text field only, with no tone and no DTMF. Other
     * views return false, leaving the event unconsumed.
     */
    public boolean onLongClick(View view) {
        boolean handled = false;
        switch (view.getId()) {
            case R.id.btn_dialpad_0:
                sendKeyPress(KeyEvent.KEYCODE_PLUS);
                handled = true;
                break;
        }

        return handled;
    }

    /**
     * Unbinds under the same condition onResume uses to bind, so each resume and pause pair binds
     * once and unbinds once.
     */
    @Override
    protected void onPause() {
        super.onPause();
        DialpadActivity.cartOpened = false;

        if ((!waitForSip) && (!skipBind)) {
            host.unbindService(sipServiceConnection);
            dtmfPlayer.stop();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        DialpadActivity.cartOpened = true;
        Logger.info(logTag, "Resuming call");

        // Binding triggers onServiceConnected, and its first run places the call.
        if ((!waitForSip) && (!skipBind)) {
            Logger.info("sipservicelog", "service bind request: onresume");
            host.bindService(new Intent(host, SipService.class), sipServiceConnection,
                    Context.BIND_AUTO_CREATE);
            dtmfPlayer.start();
        }

        // skipBind suppresses a single resume and then resets.
        if (skipBind) {
            skipBind = false;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * The registration receiver lives from onStart to onStop, although returnToDialpad or
     * releaseResources may remove it earlier.
     */
    @Override
    protected void onStart() {
        Logger.info(logTag, "On Start Called----");
        super.onStart();
        registrationReceiver = createRegistrationReceiver();
        Logger.info("sipservicelog", "registering sip registration receiver");
        registerReceiver(registrationReceiver,
                new IntentFilter(SipService.ACTION_REGISTRATION_STATUS));
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

        try {
            FlurryAgent.initializeAds(this);
        } catch (Exception e) {
            Logger.error(logTag, e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Handles registration broadcasts by checking the static DialpadActivity.registrationStatus
     * against localized labels. Unregistered: it shows a toast and closes. Registered: it binds
     * the service, starts the tones and clears waitForSip, so later pause and destroy also unbind.
     * Each registered broadcast binds again, but only the first connection dials.
     */
    private BroadcastReceiver createRegistrationReceiver() {
        return new BroadcastReceiver() {
            public void onReceive(Context ctx, Intent i) {
                if (DialpadActivity.registrationStatus.equalsIgnoreCase(getResources().getString(R.string.acct_unregistered))) {
                    Toast.makeText(CallProgressActivity.this, R.string.please_try_again_later,
                            Toast.LENGTH_SHORT).show();
                    Logger.info("calltrace1", "finish1 called");
                    finish();
                }

                Logger.info("sipservicelog", "service registration state:" + DialpadActivity.registrationStatus);
                if (DialpadActivity.registrationStatus.equalsIgnoreCase(getResources().getString(R.string.acct_registered))) {
                    Logger.info("sipservicelog", "service bind request: registration state receiver");
                    host.bindService(new Intent(host, SipService.class), sipServiceConnection,
                            Context.BIND_AUTO_CREATE);
                    dtmfPlayer.start();
                    waitForSip = false;
                }
            }
        };
    }

    /**
     * The null check skips the unregister when returnToDialpad or releaseResources has already
     * done it.
     */
    @Override
    protected void onStop() {
        Logger.info(logTag, "On Stop Called----");
        super.onStop();

        if (registrationReceiver != null) {
            Logger.info("sipservicelog", "unregistering registrationStateReceiver");
            unregisterReceiver(registrationReceiver);
            registrationReceiver = null;
        }

        FlurryAgent.onEndSession(this);
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * The latest copy of the service's calls, refreshed only by call-changed broadcasts while the
     * service is bound.
     */
    SipCallSession[] sessions = null;
    /**
     * Passed to setResult on hang-up and in returnToDialpad; this class never changes it from 1.
     */
    private int resultCode = 1;
    /**
     * SystemClock.uptimeMillis at the first confirmed update with active media; the ticker
     * measures from it.
     */
    long callStartTime = 0;
    /**
     * Set on connection and never cleared in this class. updateCallState does nothing until it is
     * true.
     */
    boolean serviceBound = false;

    /**
     * True if user tries to call self.
     */
    private boolean selfCall = false;
    /**
     * Set when startPstnFallback runs with a bound service. It picks the PSTN analytics names and
     * blocks a second 404 fallback.
     */
    private boolean pstnCalled = false;
    private boolean serviceReady = false;
    /**
     * Set by stopCall and cleared by startPstnFallback. While it is set, onClick ignores every
     * control.
     */
    private boolean callEnding = false;
    /**
     * Set by the disconnect timer after returnToDialpad. It makes onClickEndCall finish at once.
     */
    boolean backedOut = false;
    /**
     * Set on the first confirmed update with active media.
     */
    boolean remoteAnswered = false;

    /**
     * To Check if outgoing call is being dialed.
     */
    private boolean outgoingPending = false;

    /**
     * The delayed finish from onClickEndCall; releaseResources cancels it.
     */
    private Timer hangupTimer = null;
    private TimerTask hangupTask = null;

    /**
     * Ticker for call duration
     */
    private Runnable durationUpdater = new Runnable() {
        // Each tick shows the elapsed time as m:ss, or as h:mm:ss from one hour on, and reposts
        // itself for the next whole second after callStartTime. For 3725000 ms: 3725 s and 62 min
        // give 1 hour, 2 min and 5 s, shown as "1:02:05". timeDiff is then 3726, so the next tick
        // lands at callStartTime plus 3726000 ms.
        public void run() {
            final long base = callStartTime;
            long now = SystemClock.uptimeMillis();

            // Kept in a field, so logCallEnd, the 15000 ms destination check and the ad interval
            // all see the value from the last tick.
            elapsedMillis = now - base;

            int seconds = (int) (elapsedMillis / 1000);
            int minutes = seconds / 60;
            int hours = 0;
            int miliseconds = 1000;

            if (minutes >= 60) {
                hours = minutes / 60;
            }

            seconds = seconds % 60;
            minutes = minutes % 60;

            String tempString = "";
            if (hours > 0) {
                if (minutes < 10) {
                    tempString = tempString + hours + ":0";
                } else {
                    tempString = tempString + hours + ":";
                }
            }

            if (seconds < 10) {
                callDurationView.setText(tempString + minutes + ":0" + seconds);
            } else {
                callDurationView.setText(tempString + minutes + ":" + seconds);
            }

            final long timeDiff = hours * 3600 + minutes * 60 + seconds + 1;
            // uiHandler must be non-null here. stopCall and the disconnect branch of
            // updateCallState remove this callback before they null the handler.
            uiHandler.postAtTime(this, base + (timeDiff * miliseconds));
        }
    };

    /**
     * Turns service broadcasts into callEventHandler messages: 1 for call changes, 2 for media
     * changes, and 4 for the SHOW_SAS action, carrying the EXTRA_SUBJECT text.
     */
    private BroadcastReceiver callReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals(SipService.ACTION_CALL_CHANGED)) {
                if (sipService != null) {
                    try {
                        // Refreshed before the message is posted, so updateCallState reads this
                        // snapshot.
                        sessions = sipService.getCalls();
                    } catch (RemoteException e) {
                        Logger.warn(logTag, "Not able to retrieve calls", e);
                    }
                }

                callEventHandler.sendMessage(callEventHandler.obtainMessage(1));

            } else if (action.equals(SipService.ACTION_MEDIA_CHANGED)) {
                callEventHandler.sendMessage(callEventHandler.obtainMessage(2));
            } else if (action.equals("com.callator.android.service.SHOW_SAS")) {
                callEventHandler.sendMessage(callEventHandler.obtainMessage(
                        4,
                        intent.getStringExtra(Intent.EXTRA_SUBJECT)));
            }
        }
    };
    /**
     * Created during the activity's construction on the main thread, so updates run there one at a
     * time. Messages 3 and 4 are accepted and dropped.
     */
    Handler callEventHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Logger.info(logTag, "Update call state.");
                    updateCallState();
                    break;

                case 2:
                    updateMediaState();
                    break;

                case 3:
                    break;

                case 4:
                    break;

                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };
    long elapsedMillis = 0;
    /**
     * The row picked in a fallback dialog; it is reset to 0 before each dialog shows.
     */
    int dialChoice = -1;
    /**
     * Set while a fallback or credit dialog is open. It blocks a second fallback dialog and the
     * delayed finish.
     */
    boolean dialogShowing = false;
    /**
     * When true, one onResume skips binding, and the matching pause or destroy skips unbinding.
     */
    private boolean skipBind = false;
    private BroadcastReceiver registrationReceiver = null;
    /**
     * Stops later connections, which can follow each onResume or registration broadcast, from
     * dialling again.
     */
    boolean serviceConnectedOnce = false;
    Activity host = this;
    ServiceConnection sipServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            Logger.info("sipservicelog", "service connected");
            Logger.info(logTag, "Service create");
            sipService = ISipService.Stub.asInterface(service);
            serviceBound = true;
            // Only the first connection dials, and callActive is cleared afterwards.
            if (!serviceConnectedOnce) {
                toggleCall();
                callActive = false;
                serviceConnectedOnce = true;
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            Logger.info("sipservicelog", "service disconnected");
            // The null makes every sipService guard skip its call until the service is bound
            // again.
            sipService = null;
        }
    };

    /**
     * Set when a 404 starts the fallback. It selects dialog 0 and turns on the destination check
     * in returnToDialpad.
     */
    private boolean pstnDestination = false;


}
