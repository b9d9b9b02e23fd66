/*
 * Tracks the single current call and drives its duration timer on top of the SDK telephony object.
 * init must run once before getInstance, and the constructor registers the receiver that gets the
 * call events. startCall and startIncomingCall reset the timer state and record a NavigationItem.
 * The receiver then stores each event intent on that item, forwards it to the listener, starts the
 * timer once when media first becomes active and clears the call on CallEnded. The timer runnable
 * reschedules itself on whole seconds and reports the formatted elapsed time to the listener.
 */
package com.belbelio.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;
import android.text.format.DateUtils;

import com.belbelio.android.calls.NavigationItem;
import com.zalteria.sdk.android.TelephonyIntents;
import com.zalteria.sdk.android.ZKTelephony;
import com.zalteria.sdk.android.ZalteriaSdk;

public class CallManager {
    private static CallManager instance;
    protected final static String TAG = CallManager.class.getSimpleName();
    private ZKTelephony telephony;
    private Handler handler;
    private NavigationItem currentCall;
    /**
     * Uptime in milliseconds of the last scheduled tick; timerTick adds 1000 to it to find the
     * next target.
     */
    private long nextTickTime;
    /**
     * -1 means timing has not started for this call; otherwise it is the uptime when media first
     * became active.
     */
    private long callStartTime = -1;
    // Call duration formatted.
    private String callDuration;

    /**
     * Set when a hold media state arrives; while it is true, an ACTIVE state does not start the
     * timer.
     */
    private boolean onHold = false;

    private CallStateListener listener;

    private CallManager(Context context) {
        telephony = ZalteriaSdk.getTelephony();
        telephony.registerReceiver(context, telephonyReceiver);
    }

    /**
     * Throws rather than creating lazily, because construction needs a Context.
     */
    public static CallManager getInstance() {
        if (instance == null) {
            throw new RuntimeException("Must run init(Application application) before an instance can be obtained");
        }
        return instance;
    }

    /**
     * Only the first call creates the instance, so the telephony receiver is registered once.
     */
    protected static void init(Context context) {
        if(instance == null) {
            instance = new CallManager(context);
        }
    }

    /**
     * A new handler and cleared timer and hold state let the next ACTIVE media state start timing
     * from zero.
     */
    private void resetCallState() {
        handler = new Handler();
        callStartTime = -1;
        nextTickTime = -1;
        onHold = false;
    }

    public void sendDtmfTone(char tone) {
        telephony.sendDtmfTone(tone);
    }

    public void setListener(CallStateListener listener) {
        this.listener = listener;
    }

    public void startCall(String number, boolean videoOn) {
        resetCallState();
        NavigationItem call = new NavigationItem();
        call.number = number;
        call.video = videoOn;
        call.incoming = false;
        currentCall = call;
        telephony.dial(number, videoOn);
    }

    public void setMuted(boolean muted) {
        telephony.setMicrophoneMuted(muted);
    }

    /**
     * Always returns true; ZalteriaBroadcastReceiver opens the call screen only when it does.
     */
    public boolean startIncomingCall(String caller) {
        resetCallState();
        NavigationItem call = new NavigationItem();
        call.number = caller;
        call.video = false;
        call.incoming = true;
        currentCall = call;
        return true;
    }

    public void clearListener() {
        this.listener = null;
    }

    public void setSpeakerOn(boolean on) {
        telephony.setSpeakerphone(on);
    }

    public NavigationItem getCurrentCall() {
        return currentCall;
    }

    public void setHold(boolean hold) {
        telephony.setOnHold(hold);
    }

    /**
     * True from startCall or startIncomingCall until a CallEnded event reaches the receiver and
     * clears currentCall.
     */
    public boolean hasActiveCall() {
        return currentCall != null;
    }

    /**
     * Call state is not cleared here; that happens when the resulting CallEnded event arrives.
     */
    public void endCall() {
        telephony.hangUp();
    }

    public void acceptCall() {
        telephony.answer();
    }

    public void declineCall() {
        telephony.decline();
    }

    public long getCallStartTime() {
        return callStartTime;
    }

    private final BroadcastReceiver telephonyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (handler == null) {
                    // No call was set up yet, so create the handler and reset the state.
                    resetCallState();
                }
                ZKTelephony.TelephonyEventType type = TelephonyIntents.getEventType(intent);
                if (type != ZKTelephony.TelephonyEventType.Unknown) {
                    // CallQuality events go to the listener but are not stored, so
                    // currentCall.intent keeps the last state event.
                    if (currentCall != null && type != ZKTelephony.TelephonyEventType.CallQuality) {
                        currentCall.intent = intent;
                    }
                    if (listener != null) {
                        listener.statusChange(intent);
                    }
                    if (type == ZKTelephony.TelephonyEventType.CallEnded) {
                        currentCall = null;
                        NotificationHelper.getInstance().cancelCallNotification();
                        // Removing timerTick stops the chain of self-posted ticks.
                        handler.removeCallbacks(timerTick);
                    } else if (type == ZKTelephony.TelephonyEventType.InCall) {
                        ZKTelephony.MediaState mediaState = TelephonyIntents.getMediaState(intent);
                        // The callStartTime check starts the timer once per call; after a hold,
                        // onHold stays true, so a later ACTIVE state does not restart it.
                        if (mediaState == ZKTelephony.MediaState.ACTIVE && !onHold && callStartTime == -1) {
                            onHold = false;
                            // Starting one second back makes the first tick's target equal to
                            // callStartTime, so ticks fall on whole seconds from the start.
                            nextTickTime = SystemClock.uptimeMillis() - 1000;
                            callStartTime = SystemClock.uptimeMillis();
                            handler.postDelayed(timerTick, 100);
                            if (currentCall != null) {
                                NotificationHelper.getInstance().showOngoingCallNotification(currentCall.number, "", 0);
                            }
                        } else if (mediaState == ZKTelephony.MediaState.LOCAL_HOLD || mediaState == ZKTelephony.MediaState.REMOTE_HOLD) {
                            onHold = true;
                        }
                    }
                }
            }
        }
    };

    private Runnable timerTick = new Runnable() {
        @Override
        public void run() {
            long start = callStartTime;
            long millis = SystemClock.uptimeMillis();
            long diff = (millis - start);
            // Example: first run at start+100 gives next = start, the loop raises it to
            // start+1000, and diff 100 gives 0 seconds, "00:00"; the run at start+1000 gives
            // "00:01". A late run at start+3500 with nextTickTime start+1000 skips to start+4000,
            // so missed ticks are dropped, not queued.
            long next = nextTickTime + 1000;
            while (millis >= next) {
                next += 1000;
            }
            // postAtTime takes an uptime value, the same clock as SystemClock.uptimeMillis above.
            handler.postAtTime(this, next);
            nextTickTime = next;
            int seconds = (int) (diff / 1000);
            callDuration = DateUtils.formatElapsedTime(seconds);
            if (listener != null) {
                listener.updateCallTime(callDuration);
            }
        }
    };

    public interface CallStateListener {
        void updateCallTime(String callDuration);
        void statusChange(Intent intent);
    }
}
