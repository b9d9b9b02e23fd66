/*
 * Keeps an in-memory list of call sessions. A session is added when a call is dialled through the
 * binder or when an SDK incoming-call broadcast arrives, and nothing here removes one. Screens
 * drive calls through the ISipService binder, while SDK telephony events update the newest unended
 * session. Both paths change sessions under the calls lock and broadcast afterwards, so screens
 * read the new state through getCalls and getCurrentMediaState.
 */
package com.callator.android.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;

import com.callator.android.DialpadActivity;
import com.callator.android.R;
import com.callator.android.api.ISipService;
import com.callator.android.api.MediaState;
import com.callator.android.api.SipCallSession;
import com.zalteria.sdk.android.TelephonyIntents;
import com.zalteria.sdk.android.ZKBroadcast;
import com.zalteria.sdk.android.ZKTelephony;
import com.zalteria.sdk.android.internal.api.SdkSettings;
import com.zalteria.sdk.android.internal.main.TelephonyManager2;

import java.util.ArrayList;
import java.util.List;

/**
 * The old call screens' SIP service, run on the SDK's telephony: calls are dialled, answered and
 * ended through TelephonyManager2, and the SDK's telephony events (local broadcasts on
 * com.zalteria.sdk.android.TELEPHONY) are turned into call sessions. Changes are announced to the
 * screens with the broadcasts com.callator.android.service.CALL_CHANGED and MEDIA_CHANGED; the
 * account's SIP state with SIP_REGISTRATION_STATUS (its text in DialpadActivity.registrationStatus).
 */
public class SipService extends Service {
    public static final String ACTION_CALL_CHANGED = "com.callator.android.service.CALL_CHANGED";
    public static final String ACTION_MEDIA_CHANGED = "com.callator.android.service.MEDIA_CHANGED";
    public static final String ACTION_REGISTRATION_STATUS = "SIP_REGISTRATION_STATUS";

    private final List<SipCallSession> calls = new ArrayList<SipCallSession>();
    private final MediaState mediaState = new MediaState();
    /**
     * Incremented under the calls lock for every new session, incoming or outgoing, so ids start
     * at 1 and are not reused within one service instance.
     */
    private int nextCallId = 1;

    private final BroadcastReceiver telephonyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onTelephonyEvent(intent);
        }
    };

    private final BroadcastReceiver incomingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Object type = intent.getParcelableExtra("broadcastType");
            // Only the IncomingCall type creates a session; any other broadcast type on this
            // action is ignored. The number gets the same "sip:" prefix that outgoing sessions
            // use.
            if (type == ZKBroadcast.ZKBroadcastType.IncomingCall) {
                synchronized (calls) {
                    calls.add(new SipCallSession(nextCallId++, "sip:" + intent.getStringExtra("phoneNumber"), true));
                }
                callChanged();
            }
        }
    };

    private final ISipService.Stub binder = new ISipService.Stub() {

        /**
         * The service's own sessions, as the in-process binder hands them over: a screen keeps the
         * session it follows and reads the later states from it.
         */
        @Override
        public SipCallSession[] getCalls() {
            synchronized (calls) {
                return calls.toArray(new SipCallSession[calls.size()]);
            }
        }

        @Override
        public MediaState getCurrentMediaState() {
            MediaState state = new MediaState();
            // findActive takes and releases the calls lock before mediaState is locked, so the two
            // locks are never held together here. Mute and speaker are offered only while some
            // session has not ended.
            boolean inCall = findActive() != null;
            synchronized (mediaState) {
                state.canMicrophoneMute = inCall;
                state.canSpeakerphoneOn = inCall;
                state.isMicrophoneMute = mediaState.isMicrophoneMute;
                state.isSpeakerphoneOn = mediaState.isSpeakerphoneOn;
            }
            return state;
        }

        @Override
        public void makeCall(String callee, Bundle options) {
            // A "**2" prefix means a PSTN call. A "**5" prefix is stripped as well but leaves pstn
            // false. For example, "**2491234" dials "491234" as PSTN, "**5491234" dials "491234"
            // as non-PSTN, and any other callee is dialled unchanged as non-PSTN.
            boolean pstn = callee.startsWith("**2");
            String number = callee.startsWith("**2") || callee.startsWith("**5") ? callee.substring(3) : callee;
            // The session is added before dial, so telephony events raised by the dial find it as
            // the active call.
            synchronized (calls) {
                calls.add(new SipCallSession(nextCallId++, "sip:" + number, false));
            }
            // Only the recorded flags are reset for the new call; the SDK's own audio settings are
            // not set here.
            synchronized (mediaState) {
                mediaState.isMicrophoneMute = false;
                mediaState.isSpeakerphoneOn = false;
            }
            TelephonyManager2.getInstance().dial(number, pstn, null);
            callChanged();
        }

        @Override
        public int hangup(int callId, int statusCode) {
            SipCallSession call = find(callId);
            // Returns -1 for an unknown id or an ended session. Otherwise the SDK acts on its
            // current call rather than on callId. The session state is left for onTelephonyEvent
            // to change when the end is reported.
            if (call == null || !call.isActive()) {
                return -1;
            }
            // An incoming call that is still ringing is declined. Outgoing calls, and answered
            // calls (which are already connecting), are hung up.
            if (call.isIncoming() && call.getCallState() == SipCallSession.STATE_INCOMING) {
                TelephonyManager2.getInstance().decline();
            } else {
                TelephonyManager2.getInstance().hangUp();
            }
            return 0;
        }

        @Override
        public int answer(int callId, int statusCode) {
            SipCallSession call = find(callId);
            if (call == null || !call.isActive()) {
                return -1;
            }
            // The session moves to connecting before the SDK answers, so screens see the change at
            // once. A later InCall event confirms it.
            setState(call, SipCallSession.STATE_CONNECTING, 0);
            TelephonyManager2.getInstance().answer();
            callChanged();
            return 0;
        }

        @Override
        public int sendDtmf(int callId, int keyCode) {
            char tone;
            // Relies on KEYCODE_0 to KEYCODE_9 being consecutive. For example, KEYCODE_7 gives '0'
            // + 7 = '7'. Any other key returns -1 before the call id is checked.
            if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                tone = (char) ('0' + keyCode - KeyEvent.KEYCODE_0);
            } else if (keyCode == KeyEvent.KEYCODE_STAR) {
                tone = '*';
            } else if (keyCode == KeyEvent.KEYCODE_POUND) {
                tone = '#';
            } else {
                return -1;
            }
            // callId only has to name a known session, ended or not; the tone goes to the SDK's
            // current call.
            if (find(callId) == null) {
                return -1;
            }
            TelephonyManager2.getInstance().sendDtmfTone(tone);
            return 0;
        }

        /**
         * The SDK's SIP stack always runs its echo canceller, so there is nothing to switch.
         */
        @Override
        public void setEchoCancellation(boolean on) {
        }

        @Override
        public void setMicrophoneMute(boolean on) {
            // The SDK is switched first and the flag recorded after. MEDIA_CHANGED then tells
            // screens to read getCurrentMediaState again.
            TelephonyManager2.getInstance().setMicrophoneMuted(on);
            synchronized (mediaState) {
                mediaState.isMicrophoneMute = on;
            }
            mediaChanged();
        }

        @Override
        public void setSpeakerphoneOn(boolean on) {
            TelephonyManager2.getInstance().setSpeakerphone(on);
            synchronized (mediaState) {
                mediaState.isSpeakerphoneOn = on;
            }
            mediaChanged();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // SDK telephony events arrive through this registration as local broadcasts, which is why
        // onDestroy removes the receiver through LocalBroadcastManager.
        TelephonyManager2.getInstance().registerReceiver(this, telephonyReceiver);
        IntentFilter incoming = new IntentFilter("com.zalteria.sdk.android.action.BROADCAST");
        incoming.addCategory(getPackageName());
        // From Android 13 the receiver is registered as not exported, so other apps' broadcasts do
        // not reach it. Older versions use the plain registration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(incomingReceiver, incoming, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(incomingReceiver, incoming);
        }
        // startSip runs here and again on every start command, so the SDK's initialize can be
        // called more than once per service.
        startSip();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startSip();
        // If the process is killed, the system does not recreate the service until it is started
        // or bound again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(telephonyReceiver);
        unregisterReceiver(incomingReceiver);
        super.onDestroy();
    }

    /**
     * Starts the SDK's SIP stack, which registers the account stored at login, and reports the
     * account's state. Without a stored SIP account the SDK starts nothing: unregistered.
     */
    private void startSip() {
        TelephonyManager2.getInstance().initialize(this);
        boolean registered = SdkSettings.getInstance().hasSipAccount();
        // The static text is set before the broadcast, so a receiver that reads
        // DialpadActivity.registrationStatus on the broadcast sees the new value.
        DialpadActivity.registrationStatus = getString(registered ? R.string.acct_registered
                : R.string.acct_unregistered);
        sendBroadcast(new Intent(ACTION_REGISTRATION_STATUS).setPackage(getPackageName()));
    }

    /**
     * Applies one SDK telephony event to the call in progress.
     */
    final void onTelephonyEvent(Intent intent) {
        // Events are not matched by id. Each one applies to the newest unended session, and events
        // that arrive when no session is active are dropped without a broadcast.
        SipCallSession call = findActive();
        if (call == null) {
            return;
        }
        ZKTelephony.TelephonyEventType type = TelephonyIntents.getEventType(intent);
        switch (type) {
            case StartCalling:
                setState(call, SipCallSession.STATE_CALLING, 0);
                break;
            case StartRinging:
                // Status codes follow SIP: 180 is Ringing and 200 is OK.
                setState(call, SipCallSession.STATE_EARLY, 180);
                break;
            case InCall:
                ZKTelephony.MediaState media = TelephonyIntents.getMediaState(intent);
                // A surface-change report returns early, leaving the session unchanged and sending
                // no broadcast.
                if (media == ZKTelephony.MediaState.MEDIA_SURFACE_CHANGE) {
                    return;
                }
                synchronized (calls) {
                    call.setMediaStatus(toMediaStatus(media));
                }
                // As a SIP stack reports them: the media first, then the confirmed call, each
                // with its own CALL_CHANGED.
                callChanged();
                mediaChanged();
                setState(call, SipCallSession.STATE_CONFIRMED, 200);
                break;
            case UserIsBusy:
                // Busy defaults to 486 Busy Here. The checks run in order and the first match
                // wins: 404 not registered, 408 no answer, 410 logged off, 603 declined. For
                // example, an event that is both not-registered and declined ends with 404.
                int code = 486;
                if (TelephonyIntents.isUserNotRegistered(intent)) {
                    code = 404;
                } else if (TelephonyIntents.isUserNotAnswered(intent)) {
                    code = 408;
                } else if (intent.getBooleanExtra("isUserLoggedOff", false)) {
                    code = 410;
                } else if (TelephonyIntents.isUserDeclined(intent)) {
                    code = 603;
                }
                end(call, code);
                break;
            case PaymentRequired:
                end(call, 402);
                break;
            case CallEnded:
                // An unregistered callee gives 404. A call that had been confirmed ends normally
                // with 200. Any other end, such as one before answer, gives 487 Request
                // Terminated.
                end(call, TelephonyIntents.isUserNotRegistered(intent) ? 404
                        : call.getCallState() == SipCallSession.STATE_CONFIRMED ? 200 : 487);
                break;
            case TelephonyError:
            case NoMicroPhoneAccess:
                // Both SDK errors and missing microphone access end the call with 500.
                end(call, 500);
                break;
            default:
                // Unhandled event types return here without the CALL_CHANGED that every handled
                // case sends below.
                return;
        }
        callChanged();
    }

    private void end(SipCallSession call, int statusCode) {
        synchronized (calls) {
            // Clearing the media along with the disconnect means an ended session never reports
            // held or active media.
            call.setMediaStatus(SipCallSession.MEDIA_NONE);
        }
        setState(call, SipCallSession.STATE_DISCONNECTED, statusCode);
    }

    private static int toMediaStatus(ZKTelephony.MediaState media) {
        switch (media) {
            case ACTIVE:
                return SipCallSession.MEDIA_ACTIVE;
            case LOCAL_HOLD:
                return SipCallSession.MEDIA_LOCAL_HOLD;
            case REMOTE_HOLD:
                return SipCallSession.MEDIA_REMOTE_HOLD;
            case INACTIVE:
                return SipCallSession.MEDIA_NONE;
            default:
                // Any other media value counts as active.
                return SipCallSession.MEDIA_ACTIVE;
        }
    }

    final void setState(SipCallSession call, int state, int statusCode) {
        // Every change to a session in this class takes the calls lock, which is also the lock
        // used to read and copy the list.
        synchronized (calls) {
            call.setState(state, statusCode);
        }
    }

    final SipCallSession find(int callId) {
        synchronized (calls) {
            for (SipCallSession call : calls) {
                if (call.getCallId() == callId) {
                    return call;
                }
            }
        }
        return null;
    }

    /**
     * The newest call that has not ended.
     */
    final SipCallSession findActive() {
        synchronized (calls) {
            // Scans from the newest session backwards. For example, sessions 1 (disconnected) and
            // 2 (ringing) give 2, while a list with only ended sessions gives null.
            for (int i = calls.size() - 1; i >= 0; i--) {
                if (calls.get(i).isActive()) {
                    return calls.get(i);
                }
            }
        }
        return null;
    }

    final void callChanged() {
        // setPackage keeps the broadcast within this app. It carries no extras, so the new state
        // has to be read through the binder.
        sendBroadcast(new Intent(ACTION_CALL_CHANGED).setPackage(getPackageName()));
    }

    final void mediaChanged() {
        sendBroadcast(new Intent(ACTION_MEDIA_CHANGED).setPackage(getPackageName()));
    }
}
