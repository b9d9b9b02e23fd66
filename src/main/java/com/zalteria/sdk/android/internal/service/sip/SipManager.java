/*
 * Wraps a SipClient stack. Public methods turn app requests into named command messages sent
 * through dispatchCommand: start, stop, dial, answer, hold, mute, video and recording. onMessage
 * routes each event the stack sends back to a handler by its name. The handlers update the call,
 * media, registration and mute fields that the getters expose, send local or app broadcasts, write
 * missed calls to the call log, and call the two listeners given to the constructor. Startup has a
 * fixed order: startSession checks its preconditions, loads credentials into fields, sends log,
 * media, UA and account configuration, then optionally APP_START, the connection type and audio
 * levels. When the stack cannot be built, the senders that check for a null stack do nothing and
 * startSession returns false.
 */
package com.zalteria.sdk.android.internal.service.sip;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Surface;

import com.zalteria.sdk.android.CallLogEntry;
import com.zalteria.sdk.android.Conversation;
import com.zalteria.sdk.android.TextFormatter;
import com.zalteria.sdk.android.ZKBroadcast;
import com.zalteria.sdk.android.ZKTelephony;
import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.internal.api.BroadcastDispatcher;
import com.zalteria.sdk.android.internal.api.DebugLog;
import com.zalteria.sdk.android.internal.api.IndexValidator;
import com.zalteria.sdk.android.internal.api.InstanceIdProvider;
import com.zalteria.sdk.android.internal.api.HttpClient;
import com.zalteria.sdk.android.internal.api.SdkSettings;
import com.zalteria.sdk.android.internal.a.sip.SipConfig;
import com.zalteria.sdk.android.internal.main.AppStorage;
import com.zalteria.sdk.android.internal.main.CallLogManager;
import com.zalteria.sdk.android.internal.main.ServiceFlags;
import com.zalteria.sdk.android.internal.main.TelephonyManager2;
import com.zalteria.sdk.android.internal.main.alert.sender.MissedCallNotifier;
import com.zalteria.sdk.android.internal.main.chat.ProfileStore;
import com.zalteria.sdk.android.internal.service.sip.state.CallState;
import com.zalteria.sdk.android.internal.service.sip.state.MediaState;
import com.zalteria.sdk.android.internal.service.sip.state.RegistrationState;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import se.nordevo.keymessages.Message;
import se.nordevo.keymessages.MessageParam;
import se.nordevo.keysip.KeysipException;
import se.nordevo.keysip.SrtpKeyCallback;

/**
 * High-level lifecycle wrapper around the native Keysip stack.
 * It forwards commands as Keysip messages and translates
 * inbound SIP events back into app broadcasts and callbacks.
 */
public class SipManager implements SipClient.MessageListener,
        SrtpKeyCallback {

    /**
     * Log tag made from the class's simple name behind a SIP prefix; handleCallState and
     * sendConnectionType write their debug lines under it.
     */
    private static final String TAG = "[SIP] -" + SipManager.class.getSimpleName();
    /**
     * Static, so one formatter is shared by every instance; while it is null, onSrtpKey returns
     * null.
     */
    private static TextFormatter textFormatter = null;
    public static int maxLines = 16;
    /**
     * SIP response codes sent by answer and answerWithVideo: 180 ringing, 200 OK, 486 busy and 603
     * decline.
     */
    public static enum AnswerCode {
        RINGING(180),
        OK(200),
        BUSY(486),
        DECLINE(603);

        private int code;

        private AnswerCode(int code) {
            this.code = code;
        }

        /**
         * Returns the code as a decimal string, e.g. BUSY gives "486", which is the form the CODE
         * message parameter takes.
         */
        public String getCode() {
            return String.valueOf(code);
        }

    }

    /**
     * Lifecycle of the stack as tracked here. startSession moves Stopped or Stopping to Starting
     * and then to Started. stop moves Started or Starting through Stopping to Stopped.
     */
    private enum ManagerState {
        Starting,
        Started,
        Stopping,
        Stopped
    }

    /**
     * Holds the application context rather than the caller's, and uses it for broadcasts and
     * network checks.
     */
    private Context context;
    /**
     * Null when the SipClient constructor threw; most senders check it before dispatching.
     */
    private SipClient sipStack;
    /**
     * userPart, domain and authPassword are filled by splitting and reading the SIP configuration
     * in loadAccountConfig; domain also forms every dialled URI.
     */
    private String userPart;
    private String domain;
    private String authPassword;
    /** Listeners. */
    private SipEventListener callListener;
    /**
     * Either listener may be null; every call on them is guarded.
     */
    private AccountStateListener accountListener;
    /** Time of the last stack refresh. */
    private long lastRefreshTime = SystemClock.elapsedRealtime();
    /**
     * Proxy, proxy port, transport and local port are copied from the configuration by
     * loadAccountConfig. sendUaConfig and sendAccountConfig read them, so they must be loaded
     * first.
     */
    private String outboundProxy;
    private String outboundProxyPort;
    private String sipProtocol;
    private String localSipPort;
    /** Active dialog properties. */
    private volatile CallState callState = CallState.CALL_STATE_ON_HOOK;
    /**
     * Last media state converted by toMediaState. Like callState it is volatile, so threads
     * calling the getters see the latest value written by the message handler.
     */
    private volatile ZKTelephony.MediaState mediaState = ZKTelephony.MediaState.UNKNOWN;
    /**
     * Remote URI of the latest valid CALL_STATE message; the incoming-call branch reads this field
     * to get the caller number.
     */
    private String remoteUri;
    /**
     * Set once media goes ACTIVE in a call, so the second InCall broadcast and onInCall run once
     * per activation. It is cleared on remote hold, on decline and on hook.
     */
    private boolean audioStarted;
    /**
     * Parameters of the last CODEC_PRIO event, kept as received.
     */
    private Vector<MessageParam> sipHeaders;
    /**
     * Volatile, so the state checks in startSession and stop see writes made on other threads.
     */
    private volatile ManagerState managerState;
    /**
     * Last registration state parsed from an ACCOUNT_STATE event; null until the first one
     * arrives.
     */
    private volatile com.zalteria.sdk.android.internal.service.sip.state.RegistrationState accountState;
    // microphone mute reported by SIP layer
    private int micMuted = 0;

    /**
     * Callbacks into the call layer. isBusy is asked on each incoming call and decides between
     * rejecting it with 486 and offering it.
     */
    public interface SipEventListener {
        void onIncomingCall(String number);
        boolean isBusy();
        void onInCall();
        void onCallEnded();
        void onCallFailed(int statusCode);
        void onRinging();
    }

    /**
     * Receives each REG_STATE value that parses to a RegistrationState; values that do not parse
     * never reach it.
     */
    public interface AccountStateListener {
        void onAccountStateChanged(com.zalteria.sdk.android.internal.service.sip.state.RegistrationState state);
    }

    public SipManager(Context context, SipEventListener callListener, AccountStateListener accountListener) {
        // A null context fails at once with a RuntimeException; the listeners may be null.
        if (context == null) {
            throw new RuntimeException("Context is null for creating ZKSipManager instance.");
        }

        this.context = context.getApplicationContext();
        this.callListener = callListener;
        this.accountListener = accountListener;
        this.managerState = ManagerState.Stopped;

        try {
            // If SipClient creation throws, the exception is swallowed and sipStack stays null, so
            // startSession later returns false. If only setSrtpKeyCallback throws, the stack is
            // kept without the SRTP callback.
            sipStack = new SipClient(this);
            sipStack.setSrtpKeyCallback(this);
        } catch (KeysipException e) {
        }

    }

    /** Convert SIP media state into SDK enum. */
    private ZKTelephony.MediaState toMediaState(MediaState sipMediaState) {
        // Null maps to UNKNOWN, as does any SIP media state the switch does not list.
        if (sipMediaState == null) {
            return ZKTelephony.MediaState.UNKNOWN;
        }

        switch (sipMediaState) {
            case MEDIA_ACTIVE:
                return ZKTelephony.MediaState.ACTIVE;
            case MEDIA_LOCAL_HOLD:
                return ZKTelephony.MediaState.LOCAL_HOLD;
            case MEDIA_REMOTE_HOLD:
                return ZKTelephony.MediaState.REMOTE_HOLD;
            case MEDIA_INACTIVE:
                return ZKTelephony.MediaState.INACTIVE;
            default:
                return ZKTelephony.MediaState.UNKNOWN;
        }
    }

    /** Build a wav recording path under external storage. */
    private String buildRecordingPath(long startMillis) {
        // The path is <external storage>/ZalteriaRecord/<package>/yyyyMMdd_HHmmss.wav. Returns null
        // when the directory is missing and cannot be created.
        StringBuilder fname = new StringBuilder(250);
        fname.append(Environment.getExternalStorageDirectory());
        fname.append(File.separator).append("ZalteriaRecord");

        // Recordings are grouped in one folder per app package name, taken from the SDK-wide
        // context.
        String packageName = ZalteriaSdk.getContext().getPackageName();
        fname.append(File.separator).append(packageName);

        // mkdirs also creates missing parent folders; startRecording treats a null result as a
        // reason not to record.
        File recordingDir = new File(fname.toString());
        if (!recordingDir.exists()) {
            if (!recordingDir.mkdirs()) {
                return null;
            }
        }

        // Locale.US keeps the digits ASCII whatever the device locale. The name has one-second
        // resolution, so two recordings started in the same second map to the same file name.
        SimpleDateFormat dfmt = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        fname.append(File.separator).append(dfmt.format(new Date(startMillis)));
        fname.append(".wav");
        return fname.toString();
    }

    /**
     * Extract the custom SIP header passed via MessageUtils.
     */
    private String extractSipHeader(Vector<MessageParam> params) {
        // Returns "" when params is null, when the header is absent or empty, or when it does not
        // split into exactly two parts on ':'. E.g. "Name: 12345 " splits into "Name" and " 12345
        // " and yields "12345". A value holding a second ':' gives three parts and yields "".
        // "Name:" gives one part, because split drops the trailing empty piece, and also yields
        // "".
        String value = "";
        if (params != null) {
            String header = MessageUtils.getParameterValue(params, "SIP_HEADER");
            if (!TextUtils.isEmpty(header)) {
                String[] headerArray = header.split(":");
                if (headerArray != null && headerArray.length == 2) {
                    String sipHeader = headerArray[1];
                    value = TextUtils.isEmpty(sipHeader) ? "" : sipHeader;
                    value = value.trim();
                }
            }
        }
        return value;
    }

    /** Load account credentials from SDK settings. */
    private boolean loadAccountConfig(SipConfig config) {
        // Fails without a configuration or an auth password, and then leaves every field as it
        // was.
        if (config == null || !config.hasAuthPassword()) {
            return false;
        }

        // A null sipUrl throws here; startSession calls this inside its try, so it then returns
        // false. E.g. "user@host" gives userPart "user" and domain "host". With more than one '@',
        // only the first two pieces are used.
        String sipUrl = config.getValue(SipConfig.ConfigKey.sipUrl);
        String[] usernameParts = sipUrl.split("@");
        if (usernameParts.length < 2) {
            return false;
        }

        userPart = usernameParts[0];
        domain = usernameParts[1];
        authPassword = config.getValue(SipConfig.ConfigKey.authPassword);

        outboundProxy = config.getValue(SipConfig.ConfigKey.outboundProxy);
        outboundProxyPort = config.getValue(SipConfig.ConfigKey.outboundProxyPort);
        localSipPort = config.getValue(SipConfig.ConfigKey.localSipPort);
        sipProtocol = config.getValue(SipConfig.ConfigKey.sipProtocol);
        return true;
    }

    /** Extract the numeric phone part from a SIP URI. */
    private String extractPhoneNumber(String uri) {
        String number = null;
        try {
            // Takes the text before the first '@', drops "sip:" and then one leading "00" or "+".
            // E.g. "sip:0012345@host" gives "12345". A null uri, or one with no '@', throws inside
            // the try, and null is returned.
            number = uri.substring(0, uri.indexOf("@"));
            if (number.startsWith("sip:")) {
                // replace removes every occurrence of "sip:", not only the leading one.
                number = number.replace("sip:", "");
            }
            if (number.startsWith("00")) {
                number = number.substring(2);
            } else if (number.startsWith("+")) {
                number = number.substring(1);
            }
        } catch (Exception e) {
        }

        return number;
    }

    /** Dial through SIP message protocol. */
    private void dialCall(int line, String phoneNumber, String customSipHeader) {
        Message msg = new Message("KEYSIP", "CALL_DIAL", "0");
        // Builds sip:<number>@<domain>, so loadAccountConfig must already have set domain.
        String uri = "sip:" + phoneNumber + "@" + domain;
        msg.addParam(new MessageParam("URI", uri));
        msg.addParam(new MessageParam("LINE", "" + line));

        // A non-empty header value adds two name/value pairs in order. The first is the custom
        // header with the raw value. The second is a Remote-Party-ID whose display name and URI
        // user both put "00" before the value, e.g. "123" gives display name "00123" and URI user
        // 00123 at the account domain.
        if (!TextUtils.isEmpty(customSipHeader)) {
            msg.addParam(new MessageParam("HEADER_NAME", "ProfileVN"));
            msg.addParam(new MessageParam("HEADER_VALUE", customSipHeader));
            String remotePartyId = String.format("\"00%s\"<sip:00%s@%s;party=calling;privacy=off;screen=no",customSipHeader,customSipHeader,domain);
            msg.addParam(new MessageParam("HEADER_NAME", "Remote-Party-ID"));
            msg.addParam(new MessageParam("HEADER_VALUE", remotePartyId));
        }

        if (sipStack != null) {
            sipStack.dispatchCommand(msg);
        }
        // Each dial ends by unmuting; setMuted checks for a null stack itself.
        setMuted(false);
    }

    /** Send raw Keysip message. */
    private void sendMessage(Message msg) {
        // A null message or a missing stack is ignored silently.
        if (msg != null) {
            if (sipStack != null) {
                sipStack.dispatchCommand(msg);
            }
        }
    }

    /** Codec setup for outgoing video call. */
    private void configureOutgoingCodecs(int orientation) {
        // Priority pairs are positional: each PRIO applies to the CODEC just before it. The "*"
        // entry with 0 comes first, then OPUS/16000 gets 130 and GSM gets 130 - 10 = 120.
        int priority = 0;
        // Audio
        Message msg = new Message("KEYSIP", "CODEC_SET_PRIO", "" + priority);
        msg.addParam(new MessageParam("CODEC", "*"));
        msg.addParam(new MessageParam("PRIO", "0"));
        msg.addParam(new MessageParam("CODEC", "OPUS/16000"));
        msg.addParam(new MessageParam("PRIO", "" + 130));
        msg.addParam(new MessageParam("CODEC", "GSM"));
        msg.addParam(new MessageParam("PRIO", "" + (130 - 10)));

        sendMessage(msg);

        // Video
        msg = new Message("KEYSIP", "VID_CODEC_SET_BW", "0");
        msg.addParam(new MessageParam("CODEC", "H264"));
        msg.addParam(new MessageParam("AVG_KBPS", "768"));
        msg.addParam(new MessageParam("MAX_KBPS", "1024"));
        sendMessage(msg);

        // Frame rate is given as NUMERATOR/DENOMINATOR, here 14/1 = 14 frames per second.
        msg = new Message("KEYSIP", "VID_CODEC_SET_FPS", "0");
        msg.addParam(new MessageParam("CODEC", "H264"));
        msg.addParam(new MessageParam("NUMERATOR", "14"));
        msg.addParam(new MessageParam("DENOMINATOR", "1"));
        sendMessage(msg);
    }

    /** Process video orientation change events. */
    private void handleVideoOrientation(Message message) {
        Vector<MessageParam> parameters = message.getParameters();
        // A missing ORIENTATION defaults to 0 and a missing LINE to -1. A non-numeric value drops
        // the whole event, with no broadcast and no scale-mode change.
        int orientation = 0;
        int line = -1;
        try {
            String value = MessageUtils.getParameterValue(parameters, "ORIENTATION");
            orientation = value != null ? Integer.parseInt(value) : 0;
            value = MessageUtils.getParameterValue(parameters, "LINE");
            line = value != null ? Integer.parseInt(value) : -1;
        } catch (Exception e) {
            return;
        }

        // Stored as the scale mode, so handleCallState can read it back and reapply it through
        // setVideoOrientation when video shows in a call.
        TelephonyManager2.getInstance().setScaleMode(orientation);

        // Local broadcast carrying the line and the raw orientation number.
        Intent it = new Intent();
        it.putExtra("eventType", (Parcelable) ZKTelephony.TelephonyEventType.VideoOrientationChange);
        it.putExtra("lineId", line);
        it.putExtra("orientation", orientation);
        BroadcastDispatcher.sendLocalBroadcast(context, it);
    }

    /** React to REG_STATE updates and notify the account listener. */
    private void handleAccountState(Message msg) {
        // A missing or unknown REG_STATE makes valueOf throw, so the event is dropped and
        // accountState keeps its old value.
        String value = MessageUtils.getParameterValue(msg, "REG_STATE");
        RegistrationState regState = null;

        try {
            regState = RegistrationState.valueOf(value);
        } catch (Exception e) {
            // ignored
            return;
        }

        // Stored before the listener runs, so getAccountState already returns the new value inside
        // the callback.
        accountState = regState;
        if (accountListener != null) {
            accountListener.onAccountStateChanged(regState);
        }
    }

    /** Parse call state broadcasts and emit app-level events. */
    private void handleCallState(Message msg) {
        // CALL_STATE, MEDIA_STATE and SIP_STATUS are required. If any of them is missing or fails
        // to parse, the whole message is dropped and no field changes. Only LINE is optional and
        // defaults to -1.
        Vector<MessageParam> parameters = msg.getParameters();
        CallState callState = null;
        MediaState mediaState = null;
        int sipStatus = 0;
        int line = -1;
        String remoteUri = null;
        try {
            String value = MessageUtils.getParameterValue(parameters, "CALL_STATE");
            callState = CallState.valueOf(value);

            value = MessageUtils.getParameterValue(parameters, "MEDIA_STATE");
            mediaState = MediaState.valueOf(value);

            value = MessageUtils.getParameterValue(parameters, "SIP_STATUS");
            sipStatus = Integer.parseInt(value);

            remoteUri = MessageUtils.getParameterValue(parameters, "REMOTE_URI");

            value = MessageUtils.getParameterValue(parameters, "LINE");
            line = value != null ? Integer.parseInt(value) : -1;
        } catch (Exception e) {
            // ignored
            return;
        }

        // Fields and events change only for a line that IndexValidator accepts; otherwise the
        // message has no effect.
        if (IndexValidator.isValidIndex(line)) {
            this.callState = callState;
            this.remoteUri = remoteUri;
            ZKTelephony.MediaState telephonyMediaState = toMediaState(mediaState);
            this.mediaState = telephonyMediaState;

            // Set for remote URIs starting with sip:*3 or sip:*2. It gates the extra hangups, the
            // busy-type events and the not-registered flag below.
            boolean shouldReportError = false;
            if (remoteUri != null) {
                if ((remoteUri.startsWith("sip:*3"))) {
                    shouldReportError = true;
                } else if (remoteUri.startsWith("sip:*2")) {
                    shouldReportError = true;
                }
            }

            // States without a case here only update the fields above.
            switch (callState) {
                case CALL_STATE_CALLING:
                    // Only a 180 response while calling signals ringing; other statuses in this
                    // state send no event.
                    if (sipStatus == 180) {
                        Intent it = new Intent();
                        it.putExtra("eventType", (Parcelable) ZKTelephony.TelephonyEventType.StartRinging);
                        it.putExtra("lineId", line);
                        BroadcastDispatcher.sendLocalBroadcast(context, it);

                        if (callListener != null) {
                            callListener.onRinging();
                        }
                    }
                    break;
                case CALL_STATE_IN_CALL: {
                    // A VID_WIN_SHOW of 1 marks the video window as shown. A non-numeric value
                    // throws out to onMessage, which skips the rest of this handler.
                    String value = MessageUtils.getParameterValue(parameters, "VID_WIN_SHOW");
                    boolean videoEnabled = false;
                    // Whenever the call is not on hold, this first InCall broadcast goes out on
                    // every IN_CALL message. It carries the video flag and size under mediaState
                    // MEDIA_SURFACE_CHANGE; a missing width or height becomes 0.
                    if (telephonyMediaState != ZKTelephony.MediaState.REMOTE_HOLD &&
                        telephonyMediaState != ZKTelephony.MediaState.LOCAL_HOLD) {
                        Intent it = new Intent();
                        it.putExtra("eventType", (Parcelable) ZKTelephony.TelephonyEventType.InCall);
                        it.putExtra("lineId", line);
                        if (value != null) {
                            videoEnabled = (Integer.parseInt(value) == 1);
                            if (videoEnabled) {
                                value = MessageUtils.getParameterValue(parameters, "VID_WIN_SIZE_W");
                                int width = value != null ? Integer.parseInt(value) : 0;
                                value = MessageUtils.getParameterValue(parameters, "VID_WIN_SIZE_H");
                                int height = value != null ? Integer.parseInt(value) : 0;
                                it.putExtra("video_size_width", width);
                                it.putExtra("video_size_height", height);

                                // Apply scale mode
                                int scaleMode = TelephonyManager2.getInstance().getScaleMode();
                                setVideoOrientation(scaleMode);
                            }
                        }
                        it.putExtra("is_video_enable", videoEnabled);
                        it.putExtra("mediaState", (Parcelable) ZKTelephony.MediaState.MEDIA_SURFACE_CHANGE);
                        BroadcastDispatcher.sendLocalBroadcast(context, it);
                    }

                    // Once audioStarted is true, later ACTIVE messages stop here, so the second
                    // broadcast and onInCall run once per activation. REMOTE_HOLD clears the flag,
                    // so the next ACTIVE reports again. LOCAL_HOLD and the other states leave the
                    // flag alone and report on every message.
                    if (telephonyMediaState == ZKTelephony.MediaState.ACTIVE) {
                        if (audioStarted == true) {
                            break;
                        }

                        // videoEnabled is true only when the surface broadcast above found the
                        // window shown, so the first ACTIVE message with video can set the
                        // orientation twice.
                        if (videoEnabled) {
                            int scaleMode = TelephonyManager2.getInstance().getScaleMode();
                            setVideoOrientation(scaleMode);
                        }

                        audioStarted = true;
                    } else if (telephonyMediaState == ZKTelephony.MediaState.REMOTE_HOLD) {
                        audioStarted = false;
                    }

                    // This second InCall broadcast carries the converted media state itself
                    // instead of the surface marker.
                    Intent it = new Intent();
                    it.putExtra("eventType", (Parcelable) ZKTelephony.TelephonyEventType.InCall);
                    it.putExtra("mediaState", (Parcelable) telephonyMediaState);
                    it.putExtra("lineId", line);
                    BroadcastDispatcher.sendLocalBroadcast(context, it);

                    if (callListener != null) {
                        callListener.onInCall();
                    }
                    break;
                }
                case CALL_STATE_INCOMING: {
                    // Read before the busy check, but used only in the broadcast when the call is
                    // offered.
                    String customPhoneNumber = extractSipHeader(parameters);
                    // A busy call layer rejects the new call by answering 180 and then 486;
                    // nothing is broadcast and onIncomingCall is not called.
                    if (callListener != null && callListener.isBusy()) {
                        answer(AnswerCode.RINGING);
                        answer(AnswerCode.BUSY);
                    } else {
                        boolean hasVideoCall = false;
                        String value = MessageUtils.getParameterValue(parameters, "VID_HAS_VIDEO");
                        DebugLog.logError(TAG, "hasVideoCall : "+value);
                        if (value != null) {
                            hasVideoCall = (Integer.parseInt(value) == 1);
                        }

                        // The incoming codec priorities are set before any 180 answer.
                        setCodecPriorityForIncoming();

                        // Audio calls are answered with 180 here; calls flagged with video are
                        // not.
                        if (!hasVideoCall) {
                            answer(AnswerCode.RINGING);
                        }

                        // Send broadcast to UI or other apps.
                        String number = "+" + extractPhoneNumber(this.remoteUri);
                        Intent it = new Intent();
                        // Unlike the other events in this class, this one goes out through
                        // sendAppBroadcast with an explicit action rather than as a local
                        // broadcast.
                        it.setAction("com.zalteria.sdk.android.action.BROADCAST");
                        it.putExtra("broadcastType",
                                (Parcelable) ZKBroadcast.ZKBroadcastType.IncomingCall);
                        it.putExtra("phoneNumber", number);
                        it.putExtra("profile_phoneNumber", customPhoneNumber);
                        it.putExtra("lineId", line);
                        it.putExtra("has_video_call", hasVideoCall);
                        BroadcastDispatcher.sendAppBroadcast(context, it);

                        if (callListener != null) {
                            callListener.onIncomingCall(number);
                        }
                    }
                    break;
                }
                case CALL_STATE_DECLINED:
                    // A decline clears audioStarted, so the next ACTIVE in a call reports again.
                    audioStarted = false;

                    switch (sipStatus) {
                        // For 402, PaymentRequired is always broadcast; the call is hung up only
                        // for the prefixed URIs.
                        case 402: {
                            Intent it = new Intent();
                            it.putExtra("eventType", (Parcelable) ZKTelephony.TelephonyEventType.PaymentRequired);
                            it.putExtra("lineId", line);
                            BroadcastDispatcher.sendLocalBroadcast(context, it);

                            if (shouldReportError) {
                                hangup();
                            }
                            break;
                        }

                        // For these statuses, nothing is sent unless shouldReportError is set.
                        // Then one UserIsBusy event carries a flag for the cause (410 logged off,
                        // 486 or 603 declined, 408 or 503 not answered), followed by onCallFailed
                        // with the status.
                        case 408:
                        case 410:
                        case 486:
                        case 503:
                        case 603:
                            if (shouldReportError) {
                                Intent it = new Intent();
                                it.putExtra("eventType", (Parcelable) ZKTelephony.TelephonyEventType.UserIsBusy);
                                it.putExtra("lineId", line);

                                if (sipStatus == 404) {
                                    it.putExtra("isUserNotReg", true);
                                } else if (sipStatus == 410) {
                                    it.putExtra("isUserLoggedOff", true);
                                } else if (sipStatus == 603 || sipStatus == 486) {
                                    it.putExtra("isUserDecline", true);
                                } else if (sipStatus == 503 || sipStatus == 408) {
                                    it.putExtra("isUserNotAnswer", true);
                                }
                                BroadcastDispatcher.sendLocalBroadcast(context, it);
                                if (shouldReportError) {
                                    if (callListener != null) {
                                        callListener.onCallFailed(sipStatus);
                                    }
                                }
                            }
                            break;
                        // Any other decline status ends the call: a CallEnded broadcast, a hangup
                        // for prefixed URIs, then onCallEnded.
                        default: {
                            Intent it = new Intent();
                            it.putExtra("eventType", (Parcelable) ZKTelephony.TelephonyEventType.CallEnded);
                            it.putExtra("lineId", line);
                            BroadcastDispatcher.sendLocalBroadcast(context, it);

                            if (shouldReportError) {
                                hangup();
                            }

                            if (callListener != null) {
                                callListener.onCallEnded();
                            }
                            break;
                        }
                    }

                    // Runs after the branch for every decline status.
                    stopRecordingIfActive();
                    break;
                case CALL_STATE_ON_HOOK: {
                    // CallEnded is broadcast for every on-hook message; isUserNotReg is added only
                    // for status 404 on a prefixed URI.
                    audioStarted = false;

                    Intent it2 = new Intent();
                    it2.putExtra("lineId", line);
                    it2.putExtra("eventType", (Parcelable) ZKTelephony.TelephonyEventType.CallEnded);
                    if (shouldReportError) {
                        if (sipStatus == 404) {
                            it2.putExtra("isUserNotReg", true);
                        }
                    }
                    BroadcastDispatcher.sendLocalBroadcast(context, it2);

                    if (callListener != null) {
                        callListener.onCallEnded();
                    }
                    // Recording stops first; onCallEndedInBackground runs only while the app is
                    // not in the foreground.
                    stopRecordingIfActive();

                    if (!AppStorage.isForeground()) {
                        TelephonyManager2.getInstance().onCallEndedInBackground(ZalteriaSdk.getContext());
                    }
                    break;
                }
            }
        }
    }

    /** Handle microphone mute feedback from SIP layer. */
    private void handleMuteState(Message msg) {
        // MUTED is stored as a raw number; a missing or non-numeric value leaves micMuted
        // unchanged.
        String value = MessageUtils.getParameterValue(msg, "MUTED");
        try {
            micMuted = Integer.parseInt(value);
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * The handlers with empty bodies here and below accept their event types and do nothing more.
     */
    private void handleAudioLevel(Message msg) {
    }

    private void handleCodecPriority(Message msg) {
        // Keeps the parameter vector of the latest CODEC_PRIO event and replaces any earlier one.
        sipHeaders = msg.getParameters();
    }

    private void handleCallDtmf(Message msg) {
    }

    private void handleCommandFailed(Message msg) {

    }

    private void handleBadCommand(Message msg) {

    }

    private void handleException(Message msg) {

    }

    private void handleModeChange(Message msg) {
    }

    private void handleQoe(Message msg) {
        // LEVEL is passed on as a string and is a null extra if the event lacks it.
        Intent it = new Intent();
        it.putExtra("eventType", (Parcelable) ZKTelephony.TelephonyEventType.CallQuality);
        it.putExtra("qoeLevel", MessageUtils.getParameterValue(msg, "LEVEL"));
        BroadcastDispatcher.sendLocalBroadcast(context, it);
    }

    private void handleCallStatistics(Message msg) {
        // Each statistic is forwarded as the raw string from the event; absent values become null
        // extras.
        Intent it = new Intent();
        it.putExtra("eventType", (Parcelable) ZKTelephony.TelephonyEventType.CallStatistics);
        it.putExtra("used_mode", MessageUtils.getParameterValue(msg, "USED_MODE"));
        it.putExtra("wanted_mode", MessageUtils.getParameterValue(msg, "WANTED_MODE"));
        it.putExtra("connect_duration", MessageUtils.getParameterValue(msg, "CONNECT_DURATION"));
        it.putExtra("total_duration", MessageUtils.getParameterValue(msg, "TOTAL_DURATION"));
        it.putExtra("packets", MessageUtils.getParameterValue(msg, "PACKETS"));
        it.putExtra("rtt", MessageUtils.getParameterValue(msg, "RTT"));
        it.putExtra("jitter", MessageUtils.getParameterValue(msg, "JITTER"));
        it.putExtra("bytes", MessageUtils.getParameterValue(msg, "BYTES"));
        it.putExtra("loss", MessageUtils.getParameterValue(msg, "LOSS"));
        BroadcastDispatcher.sendLocalBroadcast(context, it);
    }

    private void handleMissedCall(Message msg) {
        // REMOTE_URI is required; without it nothing is logged or broadcast.
        Vector<MessageParam> parameters = msg.getParameters();
        String uri = null;
        try {
            uri = MessageUtils.getParameterValue(parameters, "REMOTE_URI");
            MessageUtils.getParameterValue(parameters, "REMOTE_CONTACT");

            if (uri == null) {
                return;
            }
        } catch (Exception e) {
            return;
        }

        // A URI that does not parse gives null or an empty number, and the event is then dropped.
        String number = extractPhoneNumber(uri);

        if (!TextUtils.isEmpty(number)) {
            String phoneNumber = "+" + number;
            String customPhoneNumber = extractSipHeader(parameters);
            Conversation conversation = null;
            long profileId = -1;

            // The profile lookup runs only when the custom header is present. Otherwise profileId
            // stays -1.
            if (!TextUtils.isEmpty(customPhoneNumber)) {
                conversation = ProfileStore.getInstance().findByPhoneNumber(customPhoneNumber);
                if (conversation != null) {
                    profileId = conversation.getId();
                }
            }

            // The missed time is taken when the event is handled, not from the message.
            long missedTime = System.currentTimeMillis();
            // Number type: sip:*3 URIs are MOBILE and sip:*2 URIs are FREE. Other URIs are MOBILE
            // only when a profile matched the custom header, and FREE otherwise.
            ZKTelephony.NumberType numberType = ZKTelephony.NumberType.FREE;

            if (uri.startsWith("sip:*3")) {
                numberType = ZKTelephony.NumberType.MOBILE;
            } else if (uri.startsWith("sip:*2")) {
                numberType = ZKTelephony.NumberType.FREE;
            } else {
                if(profileId != -1) {
                    numberType = ZKTelephony.NumberType.MOBILE;
                }
            }

            // Broadcast only if we have something
            if (CallLogManager.getInstance()
                    .addCallLog(phoneNumber,
                            CallLogEntry.CallDirection.MISSED,
                            numberType,
                            missedTime,
                            0,
                            0L,
                            -1L,
                            profileId) != null) {
                // Sent with the same "+"-prefixed number that was written to the call log.
                MissedCallNotifier.getInstance().sendMissedCallBroadcast(phoneNumber);
            }
        }
    }

    /** Codec priorities for incoming and default calls. */
    private void setCodecPriorityForIncoming() {
        // Ranks OPUS/16000 at 240, OPUS/8000 at 196 and GSM at 180, with "*" at 0. Incoming calls
        // use this set, and so does dial.
        Message msg = new Message("KEYSIP", "CODEC_SET_PRIO", "0");
        msg.addParam(new MessageParam("CODEC", "*"));
        msg.addParam(new MessageParam("PRIO", "0"));
        msg.addParam(new MessageParam("CODEC", "OPUS/16000"));
        msg.addParam(new MessageParam("PRIO", "240"));
        msg.addParam(new MessageParam("CODEC", "OPUS/8000"));
        msg.addParam(new MessageParam("PRIO", "196"));
        msg.addParam(new MessageParam("CODEC", "GSM"));
        msg.addParam(new MessageParam("PRIO", "180"));
        sendMessage(msg);
    }

    /** Codec priorities for outgoing calls. */
    private void setCodecPriorityForOutgoing() {
        // Ranks OPUS/8000 first at 255, then GSM at 240 and PCMU at 224, with "*" at 0;
        // dialWithHeader and dialDefault use this set.
        Message msg = new Message("KEYSIP", "CODEC_SET_PRIO", "0");
        msg.addParam(new MessageParam("CODEC", "*"));
        msg.addParam(new MessageParam("PRIO", "0"));
        msg.addParam(new MessageParam("CODEC", "OPUS/8000"));
        msg.addParam(new MessageParam("PRIO", "255"));
        msg.addParam(new MessageParam("CODEC", "GSM"));
        msg.addParam(new MessageParam("PRIO", "240"));
        msg.addParam(new MessageParam("CODEC", "PCMU"));
        msg.addParam(new MessageParam("PRIO", "224"));
        sendMessage(msg);
    }

    private void sendLogConfig() {
        // Sets the log level and message logging to 0; it is the first configuration message
        // startSession sends.
        Message msg = new Message("KEYSIP", "APP_SET_LOG_CONFIG", "");
        msg.addParam(new MessageParam("LOG_LEVEL", "0"));
        msg.addParam(new MessageParam("MESSAGE_LOGGING", "0"));

        if (sipStack != null) {
            sipStack.dispatchCommand(msg);
        }
    }

    /** Send media config, including echo cancellation options. */
    private void sendMediaConfig() {
        // The configuration is loaded afresh on each call rather than taken from the fields.
        SipConfig config = SdkSettings.getInstance().loadSipMap();

        Message msg = new Message("KEYSIP", "APP_SET_MEDIA_CONFIG", "");
        msg.addParam(new MessageParam("VAD", "0"));
        msg.addParam(new MessageParam("SCRAMBLER", "0"));

        // Echo options apply only when an auth password is stored. An option of "0" becomes
        // EC_TAIL 0, and any other non-empty value is sent as EC_OPTIONS.
        if (config.hasAuthPassword()) {
            String echoTail = config.getEchoCancelOption();
            if (echoTail.length() > 0) {
                if (echoTail.equals("0")) {
                    msg.addParam(new MessageParam("EC_TAIL", "0"));
                } else {
                    msg.addParam(new MessageParam("EC_OPTIONS", echoTail));
                }
            }
        }

        // When ServiceFlags reports connected, DISABLE_SRTP_AES_128 is sent as 1.
        if (ServiceFlags.isConnected()){
            msg.addParam(new MessageParam("DISABLE_SRTP_AES_128", "1"));
        }

        // The fixed values below follow the conditional ones, so any configured EC_OPTIONS comes
        // before the fixed EC_OPTIONS of 2 in the parameter list.
        msg.addParam(new MessageParam("MEDIA_CLOCK_RATE", "16000"));
        msg.addParam(new MessageParam("MEDIA_VAD", "0"));
        msg.addParam(new MessageParam("MEDIA_SCRAMBLER", "0"));
        msg.addParam(new MessageParam("ENABLE_VIDEO", "1"));
        msg.addParam(new MessageParam("MEDIA_EC_TAIL", "0"));
        msg.addParam(new MessageParam("EC_OPTIONS", "2"));

        if (sipStack != null) {
            sipStack.dispatchCommand(msg);
        }
    }

    /** Send UA config based on user preference. */
    private void sendUaConfig() {
        Message msg = new Message("KEYSIP", "APP_SET_UA_CONFIG", "");
        // Nothing is sent without a protocol, or when the upper-cased protocol is not TCP, UDP or
        // TLS; e.g. "udp" becomes "UDP".
        String proto = sipProtocol;
        String sipPort = localSipPort;

        if (proto == null || proto.isEmpty()) {
            return;
        }

        msg.addParam(new MessageParam("MAX_CALLS", "1"));
        msg.addParam(new MessageParam("MODE_SWITCHING", "0"));
        // REGION is included only when a country ISO code is stored.
        String countryISO = SdkSettings.getInstance().getCountryIso();
        if (!TextUtils.isEmpty(countryISO)) {
            msg.addParam(new MessageParam("REGION", countryISO));
        }
        msg.addParam(new MessageParam("PLAY_CALL_TONES", "1"));
        // Statistics messages are disabled (1) when TelephonyManager2 is not connected and enabled
        // (0) when it is.
        String disableStatisticsMessage = "" +
                (TelephonyManager2.getInstance().isConnected() ? 0 : 1);
        msg.addParam(new MessageParam("DISABLE_STATISTICS_MESSAGES", disableStatisticsMessage));

        proto = proto.toUpperCase(Locale.getDefault());
        msg.addParam(new MessageParam("SIP_HEADER", "ProfileVN"));

        // TCP is enabled in all three branches. TCP alone sets no port. UDP also enables UDP and
        // uses the local port for both TCP_PORT and UDP_PORT. TLS enables TLS and sets only
        // TLS_PORT.
        if ("TCP".equals(proto)) {
            msg.addParam(new MessageParam("ENABLE_TCP", "1"));
            msg.addParam(new MessageParam("ENABLE_UDP", "0"));
            msg.addParam(new MessageParam("ENABLE_TLS", "0"));
        } else if ("UDP".equals(proto)) {
            msg.addParam(new MessageParam("ENABLE_TCP", "1"));
            msg.addParam(new MessageParam("ENABLE_UDP", "1"));
            msg.addParam(new MessageParam("ENABLE_TLS", "0"));
            msg.addParam(new MessageParam("TCP_PORT", sipPort));
            msg.addParam(new MessageParam("UDP_PORT", sipPort));
        } else if ("TLS".equals(proto)) {
            msg.addParam(new MessageParam("ENABLE_TCP", "1"));
            msg.addParam(new MessageParam("ENABLE_UDP", "0"));
            msg.addParam(new MessageParam("ENABLE_TLS", "1"));
            msg.addParam(new MessageParam("TLS_PORT", sipPort));
        } else {
            return;
        }

        if (sipStack != null) {
            sipStack.dispatchCommand(msg);
        }
    }

    /** Register UA config based on user preferences. */
    private void sendAccountConfig() {
        Message msg = new Message("KEYSIP", "APP_ADD_ACCOUNT_CONFIG", "");

        // Two names are used here. The settings username goes into the display part of ID, while
        // userPart from the SIP URL is both the SIP user and the credential name.
        String username = SdkSettings.getInstance().getUsername();
        String userName = userPart;
        String authPassword = this.authPassword;
        String domain = this.domain;
        String proxy = outboundProxy;
        String port = outboundProxyPort;
        String transport = sipProtocol;

        // Lower-cased for the transport URI parameter and for the "tls" check below.
        if (transport != null) {
            transport = transport.toLowerCase(Locale.getDefault());
        }

        // E.g. settings name "5", userPart "u", domain "d", proxy "p", port "1" and transport tls
        // give ID "005 <sip:u@d>", REGISTRAR "sip:d" and PROXY "sip:p:1;transport=tls".
        String id = String.format("00%s <sip:%s@%s>", username, userName, domain);
        String regUri = String.format("sip:%s", domain);
        String proxyUri = String.format("sip:%s:%s;transport=%s", proxy, port, transport);

        msg.addParam(new MessageParam("ID", id));
        msg.addParam(new MessageParam("REGISTRAR", regUri));
        msg.addParam(new MessageParam("PROXY", proxyUri));
        msg.addParam(new MessageParam("CRED_REALM", "*"));
        msg.addParam(new MessageParam("CRED_USERNAME", userName));
        msg.addParam(new MessageParam("CRED_DATA", authPassword));
        // Registration timing goes out as fixed numbers: timeout 1800, refresh delay 180, retry
        // interval 20 and first retry after 5.
        msg.addParam(new MessageParam("KA_INTERVAL", "0"));
        msg.addParam(new MessageParam("REG_TIMEOUT", "1800"));
        msg.addParam(new MessageParam("REG_DELAY_BEFORE_REFRESH", "180"));
        msg.addParam(new MessageParam("REG_RETRY_INTERVAL", "20"));
        msg.addParam(new MessageParam("REG_FIRST_RETRY_INTERVAL", "5"));
        msg.addParam(new MessageParam("ALLOW_CONTACT_REWRITE", "1"));
        msg.addParam(new MessageParam("INSTANCE_ID", InstanceIdProvider.getInstanceId()));

        // Only a tls transport adds SRTP settings: mandatory once ServiceFlags reports logged in,
        // otherwise optional, with secure signaling set to tls.
        if ("tls".equals(transport)) {
            if (ServiceFlags.isLoggedIn()){
                msg.addParam(new MessageParam("USE_SRTP", "mandatory"));
            } else {
                msg.addParam(new MessageParam("USE_SRTP", "optional"));
            }
            msg.addParam(new MessageParam("SRTP_SECURE_SIGNALING", "tls"));
        }

        msg.addParam(new MessageParam("SIP_HEADER", "ProfileVN"));

        if (sipStack != null) {
            sipStack.dispatchCommand(msg);
        }
    }

    /** Send audio levels configured in Settings. */
    private void sendAudioLevels() {
        SipConfig config = SdkSettings.getInstance().loadSipMap();
        // Skipped entirely without an auth password. An empty mic or speaker level is left out,
        // and the message is sent even when both are empty.
        if (config.hasAuthPassword()) {
            String mic = config.getAudioMicLevel();
            String speaker = config.getAudioSpeakerLevel();

            Message msg = new Message("KEYSIP", "AUDIO_SET_LEVEL", "");
            if (mic.length() > 0) {
                msg.addParam(new MessageParam("MIC_LEVEL", mic));
            }
            if (speaker.length() > 0) {
                msg.addParam(new MessageParam("SPEAKER_LEVEL", speaker));
            }

            if (sipStack != null) {
                sipStack.dispatchCommand(msg);
            }
        }
    }

    /** Stamp the last refresh time. */
    private void refreshActivityTime() {
        // elapsedRealtime keeps counting through deep sleep and is not affected by wall-clock
        // changes.
        lastRefreshTime = SystemClock.elapsedRealtime();
    }

    /** Retrieve symbolic network type string. */
    private String getNetworkType() {
        // No active network gives "NONE"; any connection type not listed falls back to "GPRS".
        NetworkInfo activeNetInfo = HttpClient.getActiveNetworkInfo(context);
        String networkType = null;

        if (activeNetInfo == null) {
            networkType = "NONE";
        } else {
            HttpClient.NetworkType type = HttpClient.getConnectionType(context, activeNetInfo);
            switch (type) {
                case TYPE_NONE:
                    networkType = "NONE";
                    break;
                case TYPE_WIFI:
                    networkType = "WIFI";
                    break;
                case TYPE_ETHERNET:
                    networkType = "ETHERNET";
                    break;
                case TYPE_GPRS:
                    networkType = "GPRS";
                    break;
                case TYPE_EDGE:
                    networkType = "EDGE";
                    break;
                case TYPE_3G:
                    networkType = "3G";
                    break;
                case TYPE_4G:
                    networkType = "4G";
                    break;
                default:
                    networkType = "GPRS";
                    break;
            }
        }

        return networkType;
    }

    /** Stop recording if it is active. */
    private void stopRecordingIfActive() {
        // A non-zero start time is the only marker that a recording is running.
        if (recordingStartMillis != 0) {
            stopRecording();
        }
    }

    /** Convert SIP remoteUri into public phone format. */
    public String toPhoneNumber(String remoteUri) {
        // Returns null for an empty or unmatched URI. "sip:*2123@h" gives "00123", and "sip:456@h"
        // gives "456". A value opening with a double quote gives the text up to the next quote,
        // e.g. a quoted 789 gives 789. An '@' right after the prefix, meaning an empty user part,
        // also gives null.
        String phoneNumber = null;

        if (!TextUtils.isEmpty(remoteUri)) {
            if (remoteUri.startsWith("sip:*2")) {
                int atPos = remoteUri.indexOf('@');
                if (atPos != -1) {
                    final String PATTERN = "sip:*2";
                    int len = PATTERN.length();

                    if (atPos > len) {
                        phoneNumber = "00" + remoteUri.substring(len, atPos);
                    }
                }
            } else if (remoteUri.startsWith("sip:")) {
                int atPos = remoteUri.indexOf('@');
                if (atPos != -1) {
                    int len = "sip:".length();
                    if (atPos > len) {
                        phoneNumber = remoteUri.substring(len, atPos);
                    }
                }
            } else if (remoteUri.startsWith("\"")) {
                remoteUri = remoteUri.substring(1);
                int atPos = remoteUri.indexOf('\"');
                if (atPos != -1 && atPos > 0) {
                    phoneNumber = remoteUri.substring(0, atPos);
                }
            }
        }

        return phoneNumber;
    }

    /** Send DTMF digit. */
    public void sendDtmf(char digit) {
        Message msg = new Message("KEYSIP", "CALL_SEND_DTMF", "");
        // Only the single given character is sent, and no LINE parameter is set.
        msg.addParam(new MessageParam("DIGITS", Character.toString(digit)));

        if (sipStack != null) {
            sipStack.dispatchCommand(msg);
        }
    }

    /** Adjust call mode. */
    public void adjustMode(int mode) {
        Message msg = new Message("KEYSIP", "MODE_SET", "");
        // The mode is sent as DELTA, a signed integer written in decimal.
        msg.addParam(new MessageParam("DELTA", String.valueOf(mode)));

        if (sipStack != null) {
            sipStack.dispatchCommand(msg);
        }
    }

    /** Set incoming video surface. */
    public void setIncomingVideoSurface(int line, Surface surface) {
        try {
            // A KeysipException from the stack is printed and otherwise ignored.
            sipStack.setIncomingVideoSurface(line, surface);
        } catch (KeysipException e) {
            e.printStackTrace();
        }
    }

    /** Dial API. */
    public void dial(int line, String number) {
        // Uses the incoming priority set, unlike dialDefault and dialWithHeader, which use the
        // outgoing one.
        setCodecPriorityForIncoming();
        dialCall(line, number, null);
    }

    public void dialWithHeader(int line, String number, String customSipHeader) {
        // With a non-empty header, dialCall adds the custom and Remote-Party-ID headers.
        setCodecPriorityForOutgoing();
        dialCall(line, number, customSipHeader);
    }

    /** Trigger SIP media capture (video + audio). */
    public void dialVideo(int line, String number, boolean hasVideo, int orientation) {
        // Enable video
        Message msg = new Message("KEYSIP", "CALL_ENABLE_VIDEO", "0");
        // Order: video enable, outgoing codecs, dial, then orientation and preview for video
        // calls, and finally unmute.
        msg.addParam(new MessageParam("ENABLE_VIDEO", hasVideo ? "1" : "0"));

        if (sipStack != null) {
            sipStack.dispatchCommand(msg);
        }

        // Applies the audio and H264 settings from configureOutgoingCodecs even when hasVideo is
        // false.
        configureOutgoingCodecs(orientation);

        msg = new Message("KEYSIP", "CALL_DIAL", "0");
        String uri = "sip:" + number + "@" + domain;
        msg.addParam(new MessageParam("URI", uri));
        msg.addParam(new MessageParam("LINE", "" + line));
        if (hasVideo) {
            msg.addParam(new MessageParam("VIDEO", "1"));
        }

        if (sipStack != null) {
            sipStack.dispatchCommand(msg);
        }

        if (hasVideo) {
            // The same VID_DEV -1 orientation message as setVideoOrientation, sent straight after
            // the dial.
            msg = new Message("KEYSIP", "VID_SET_ORIENTATION", "0");
            msg.addParam(new MessageParam("VID_DEV", "-1"));
            msg.addParam(new MessageParam("ORIENTATION", String.valueOf(orientation)));

            if (sipStack != null) {
                sipStack.dispatchCommand(msg);
            }

            setPreviewEnabled(true);
        }

        setMuted(false);
    }

    /** Answer an incoming call. */
    public void answer(AnswerCode answerCode) {
        // Unmutes before the answer is sent; this also runs for the 180 and 486 replies sent for a
        // busy incoming call.
        setMuted(false);

        Message msg = new Message("KEYSIP", "CALL_ANSWER", "");
        msg.addParam(new MessageParam("CODE", answerCode.getCode()));
        if (sipStack != null) {
            sipStack.dispatchCommand(msg);
        }
    }

    public void answerWithVideo(AnswerCode answerCode, boolean hasVideo) {
        setMuted(false);

        // Like answer, but uses "0" as the message's third argument and always sets VIDEO to 1 or
        // 0.
        Message msg = new Message("KEYSIP", "CALL_ANSWER", "0");
        msg.addParam(new MessageParam("CODE", answerCode.getCode()));
        if (hasVideo) {
            msg.addParam(new MessageParam("VIDEO", "1"));
        } else {
            msg.addParam(new MessageParam("VIDEO", "0"));
        }

        if (sipStack != null) {
            sipStack.dispatchCommand(msg);
        }
    }

    /** SipClient message listener. */
    @Override
    public void onMessage(Message msg) {
        // An unknown message name stops here. Any exception from a handler is caught below, so it
        // does not leave onMessage.
        String msgName = msg.getName();
        SipClient.SipEventType type = null;

        try {
            type = SipClient.SipEventType.valueOf(msgName);
        } catch (Exception e) {
            // ignored
            return;
        }

        try {
            switch (type) {
                case MODE:
                    handleModeChange(msg);
                    break;
                case ACCOUNT_STATE:
                    handleAccountState(msg);
                    break;
                case CALL_STATE:
                    handleCallState(msg);
                    break;
                case AUDIO_MUTE:
                    handleMuteState(msg);
                    break;
                case AUDIO_LEVEL:
                    handleAudioLevel(msg);
                    break;
                case CODEC_PRIO:
                    handleCodecPriority(msg);
                    break;
                case CALL_DTMF:
                    handleCallDtmf(msg);
                    break;
                case QOE:
                    handleQoe(msg);
                    break;
                case CALL_STATISTICS:
                    // A CALL_STATISTICS message then also runs handleMissedCall, which logs a
                    // missed call when the event has a REMOTE_URI that yields a number.
                    handleCallStatistics(msg);
                    // Fall through
                case INCOMING_CALL_REJECTED:
                    handleMissedCall(msg);
                    break;
                case VIDEO:
                    handleVideoOrientation(msg);
                    break;
                case ERR_COMMAND_FAILED:
                    handleCommandFailed(msg);
                    break;
                case ERR_BAD_COMMAND:
                    handleBadCommand(msg);
                    break;
                case ERR_EXCEPTION:
                    handleException(msg);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // ignored
        }
    }

    /** Start the SIP stack. */
    public boolean start() {
        // Same as startSession(true): configures and starts in one call.
        return startSession(true);
    }

    /** Configure the SIP stack and optionally start it. */
    public boolean startSession(boolean sendStart){
        // Refuses without a stack, during a call, without an auth password, or unless stopped or
        // stopping. Each of these failures returns false with no message sent.
        if (sipStack == null || getCallState() != CallState.CALL_STATE_ON_HOOK) {
            return false;
        }

        SipConfig sipConfig = SdkSettings.getInstance().loadSipMap();
        if (!sipConfig.hasAuthPassword()) {
            return false;
        }

        if (!isStopped() && !isStopping()) {
            return false;
        }

        try {
            if (!loadAccountConfig(sipConfig)) {
                return false;
            }
            // Starting is set before the configuration goes out; with sendStart false the state
            // stays Starting until startStack.
            managerState = ManagerState.Starting;

            // Log, media, UA and account configuration go out in this order, all before APP_START.
            sendLogConfig();
            sendMediaConfig();
            sendUaConfig();
            sendAccountConfig();

            if (sendStart) {
                Message msg = new Message("KEYSIP", "APP_START", "");
                sipStack.dispatchCommand(msg);
                managerState = ManagerState.Started;
            }

            // The connection type, the call-state reset and the audio levels follow the optional
            // start. An exception anywhere returns false and leaves managerState as already set.
            sendConnectionType();

            callState = CallState.CALL_STATE_ON_HOOK;
            refreshActivityTime();

            sendAudioLevels();
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /** Start underlying Keysip stack. */
    public void startStack(){
        // Sends APP_START with no state or null checks; pairs with startSession(false), which
        // leaves the state at Starting.
        Message msg = new Message("KEYSIP", "APP_START", "");
        sipStack.dispatchCommand(msg);
        managerState = ManagerState.Started;
    }

    /** Set orientation for video rendering. */
    public void setVideoOrientation(int orientation) {
        try {
            // Sends VID_DEV -1 with the orientation number; failures are printed and ignored.
            Message msg = new Message("KEYSIP", "VID_SET_ORIENTATION", "0");
            msg.addParam(new MessageParam("VID_DEV", "-1"));
            msg.addParam(new MessageParam("ORIENTATION", String.valueOf(orientation)));
            sendMessage(msg);
        } catch (Exception e) {
            // ignored
            e.printStackTrace();
        }
    }

    /** Set outgoing video surface (preview). */
    public void setPreviewVideoSurface(int line, Surface surface) {
        try {
            // A KeysipException from the stack is printed and otherwise ignored.
            sipStack.setPreviewVideoSurface(line, surface);
        } catch (KeysipException e) {
            e.printStackTrace();
        }
    }

    /** Dial via default codecs. */
    public void dialDefault(int line, String number) {
        // Outgoing codec priorities, with no custom header.
        setCodecPriorityForOutgoing();
        dialCall(line, number, null);
    }

    /** Put the current call on or off hold. */
    public void setHold(boolean onHold) {
        Message msg = new Message("KEYSIP", "CALL_HOLD", "");
        // HOLD 1 holds and 0 resumes; no line is named.
        msg.addParam(new MessageParam("HOLD", onHold ? "1" : "0"));

        if (sipStack != null) {
            sipStack.dispatchCommand(msg);
        }
    }

    /** Stop the currently running SIP session. */
    public void stop() {
        // Stops only on hook and only when started or starting; otherwise it returns without
        // sending. The state then goes to Stopping and straight to Stopped once dispatchCommand
        // returns. If that call throws, it stays Stopping, which startSession still accepts.
        if (getCallState() != CallState.CALL_STATE_ON_HOOK) {
            return;
        }

        Message msg = new Message("KEYSIP", "APP_STOP", "");
        if (!isStarted() && !isStarting()) {
            return;
        }

        managerState = ManagerState.Stopping;
        sipStack.dispatchCommand(msg);
        managerState = ManagerState.Stopped;
    }

    /** Set microphone mute state. */
    public void setMuted(boolean muted) {
        Message msg = new Message("KEYSIP", "AUDIO_SET_MUTE", "");
        // Sends MUTE as 1 or 0; dialCall, dialVideo, answer and answerWithVideo all call this with
        // false.
        msg.addParam(new MessageParam("MUTE", muted ? "1" : "0"));

        if (sipStack != null) {
            sipStack.dispatchCommand(msg);
        }
    }

    /** Send keep alive to SIP server only if no active call. */
    public void sendKeepAlive() {
        // A keep-alive goes out only with a network, with no call and with the app in the
        // foreground. It names account 0 and sets REGISTER to 1.
        if (!HttpClient.isNetworkAvailable(context)) {
            return;
        }

        if (getCallState() != CallState.CALL_STATE_ON_HOOK) {
            return;
        }

        if (!AppStorage.isForeground()) {
            return;
        }

        Message msg = new Message("KEYSIP", "ACCOUNT_SEND_KEEP_ALIVE", "");
        msg.addParam(new MessageParam("ACCOUNT", "0"));
        msg.addParam(new MessageParam("REGISTER", "1"));

        if (sipStack != null) {
            sipStack.dispatchCommand(msg);
        }
    }

    /** Enable/disable local preview. */
    public void setPreviewEnabled(boolean enable) {
        try {
            // Switches only the local preview; setVideoEnabled also switches the call video.
            Message msg = new Message("KEYSIP", "VID_ENABLE_PREVIEW", "0");
            msg.addParam(new MessageParam("ENABLE", enable ? "1" : "0"));
            sendMessage(msg);
        } catch (Exception e) {
            // ignored
            e.printStackTrace();
        }
    }

    /** Enable/disable local preview and call video. */
    public void setVideoEnabled(boolean enable) {
        try {
            // Preview first, then call video, both set to the same value.
            Message msg = new Message("KEYSIP", "VID_ENABLE_PREVIEW", "0");
            msg.addParam(new MessageParam("ENABLE", enable ? "1" : "0"));
            sendMessage(msg);

            msg = new Message("KEYSIP", "CALL_ENABLE_VIDEO", "0");
            msg.addParam(new MessageParam("ENABLE_VIDEO", enable ? "1" : "0"));
            sendMessage(msg);
        } catch (Exception e) {
            // ignored
            e.printStackTrace();
        }
    }

    /** Return whether SIP client is starting. */
    public boolean isStarting() {
        return (managerState == ManagerState.Starting);
    }

    /** Switch between front and back camera. */
    public void switchCamera(boolean front) {
        String camera = null;
        // The camera is named FRONT or BACK.
        camera = front ? "FRONT" : "BACK";
        try {
            Message msg = new Message("KEYSIP", "VID_SWITCH_DEVICE", "0");
            msg.addParam(new MessageParam("CAMERA", camera));
            sendMessage(msg);
        } catch (Exception e) {
            // ignored
        }
    }

    /** Return whether SIP client is started. */
    public boolean isStarted() {
        return (managerState == ManagerState.Started);
    }

    /** Return whether SIP client is stopping. */
    public boolean isStopping() {
        return (managerState == ManagerState.Stopping);
    }

    /** Return whether SIP client is in the stopped state. */
    public boolean isStopped() {
        return (managerState == ManagerState.Stopped);
    }

    /** Notify SIP layer of the current connection type. */
    public void sendConnectionType() {
        // The network name comes from getNetworkType; startSession and onIpChanged both call this.
        String value = getNetworkType();
        DebugLog.logDebug(TAG, "To tell SIP the network type: " + value);

        Message msg = new Message("KEYSIP", "APP_SET_CONNECTION_TYPE", "");
        msg.addParam(new MessageParam("CONNECTION_TYPE", value));

        if (sipStack != null) {
            sipStack.dispatchCommand(msg);
        }
    }

    /** Hang up current call. */
    public void hangup() {
        Message msg = new Message("KEYSIP", "CALL_HANGUP", "");

        // FAST is always 1. handleCallState also calls hangup for some declined calls with
        // prefixed URIs.
        msg.addParam(new MessageParam("FAST", "1"));

        if (sipStack != null) {
            sipStack.dispatchCommand(msg);
        }
    }

    /** IP address changed handler.*/
    public void onIpChanged() {
        // The refresh time and connection type are updated before the stack is told about the IP
        // change.
        refreshActivityTime();
        sendConnectionType();
        Message msg = new Message("KEYSIP", "APP_IP_CHANGED", "");

        if (sipStack != null) {
            sipStack.dispatchCommand(msg);
        }
    }

    public com.zalteria.sdk.android.internal.service.sip.state.CallState getCallState() {
        // ON_HOOK until a valid CALL_STATE message changes it; startSession also resets it to
        // ON_HOOK.
        return callState;
    }

    public com.zalteria.sdk.android.internal.service.sip.state.RegistrationState getAccountState() {
        // Null until the first valid ACCOUNT_STATE event.
        return accountState;
    }

    public ZKTelephony.MediaState getMediaState() {
        // UNKNOWN until a valid CALL_STATE message arrives.
        return mediaState;
    }

    /**
     * Start time in epoch milliseconds of the running recording, or 0 when none; startRecording
     * sets it and stopRecording clears it.
     */
    private long recordingStartMillis;

    /** Start recording current SIP session. */
    public void startRecording() {
        // Does nothing while a recording runs or when the folder cannot be made.
        if (recordingStartMillis == 0) {
            long startMillis = System.currentTimeMillis();
            String recordingLocation = buildRecordingPath(startMillis);
            if (recordingLocation == null) {
                return;
            }

            // The start time both names the file and marks the recording as running, and it is
            // stored before START_RECORDING is sent.
            recordingStartMillis = startMillis;
            Message message = new Message("KEYSIP", "START_RECORDING", "");
            message.addParam(new MessageParam("FILE_NAME", recordingLocation));

            if (sipStack != null) {
                sipStack.dispatchCommand(message);
            }
        }
    }

    /** SRTP callback from SIP stack. */
    @Override
    public String onSrtpKey(boolean isEncrypt, String peerId, String peerIdType, String keyHash, int keyType) {
        // Without a formatter this returns null. Otherwise toPhoneNumber turns the peer id into a
        // number, with "" when it does not match, and the formatter's text is returned.
        String ret = null;
        if (textFormatter != null) {
            String phoneNumber = toPhoneNumber(peerId);
            phoneNumber = phoneNumber == null ? "" : phoneNumber;
            ret = textFormatter.format(isEncrypt, phoneNumber, peerIdType, keyHash, keyType);
        }
        return ret;
    }

    /** Stop recording the SIP session. */
    public void stopRecording() {
        // Clears the marker first, then sends STOP_RECORDING; a second call does nothing.
        if (recordingStartMillis != 0) {
            recordingStartMillis = 0;
            Message message = new Message("KEYSIP", "STOP_RECORDING", "");

            if (sipStack != null) {
                sipStack.dispatchCommand(message);
            }
        }
    }
}
