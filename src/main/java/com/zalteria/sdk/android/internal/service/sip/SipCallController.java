/*
 * Runs one SIP phone session on Android: operation intents come in through dispatchIntent, which
 * first makes sure a session is active (wake lock, keep-alive timer, audio route, SipManager) and
 * then hands each operation to a handler that drives SipManager for dialing, answering, hold,
 * mute, speaker, DTMF and video. SipManager callbacks (registration, incoming, in-call, ended,
 * failed) come back into this same object, along with network changes, native call-state changes
 * and remote cancel signals. Those callbacks update the shared flags connected, terminated,
 * heldForNativeCall and speakerPending, and drive the tones and the CallAudioManager route.
 * stateLock guards the session flags and teardown, and toneLock guards the tones, vibrator and
 * audio route. Whenever both are held, stateLock is taken first. Every 8 s the timer thread calls
 * checkSessionTimeout, which releases everything once the phone is on hook and idle long enough.
 */
package com.zalteria.sdk.android.internal.service.sip;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.NetworkInfo;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Surface;

import com.zalteria.sdk.android.ZKTelephony;
import com.zalteria.sdk.android.internal.api.BroadcastDispatcher;
import com.zalteria.sdk.android.internal.api.DeviceFeatures;
import com.zalteria.sdk.android.internal.api.HttpClient;
import com.zalteria.sdk.android.internal.main.AppStorage;
import com.zalteria.sdk.android.internal.main.TelephonyManager2;
import com.zalteria.sdk.android.internal.main.alert.sender.CallAudioManager;
import com.zalteria.sdk.android.internal.main.alert.sender.MissedCallGuard;
import com.zalteria.sdk.android.internal.service.NetworkMonitor;
import com.zalteria.sdk.android.internal.service.sip.state.CallState;
import com.zalteria.sdk.android.internal.service.sip.state.RegistrationState;
import com.zalteria.sdk.android.internal.service.xmpp.CallSignalHandler;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 通话控制器
 * Controls the call operations.
 */
public class SipCallController implements NetworkMonitor.NetworkListener, SipManager.AccountStateListener, SipManager.SipEventListener, CallSignalHandler.CallCancelListener {
    private static final String TAG = "[SIP] -" + SipCallController.class.getSimpleName();
    /**
     * Uses the Vibrator pattern format of alternating off and on durations in milliseconds: 0 ms
     * delay, 10 ms of vibration, then a 20 ms pause. vibrate() passes repeat -1, so the pattern
     * plays once per key press.
     */
    private static long[] VIBRATE_PATTERN = new long[]{0, 10, 20};

    /**
     * Holds a dial request so that onAccountStateChanged can replay it once the account reports
     * registered. The request is dropped if more than 5 s have passed.
     */
    private class PendingDial {
        public String number;
        public boolean video;
        public int lineId;

        private long createdAt;

        /**
         * Compares the age against elapsedRealtime, which keeps counting in deep sleep and ignores
         * wall-clock changes. For example, with createdAt 1000, now 5500 and ms 5000, the age is
         * 4500, so the result is true.
         */
        public boolean isWithin(long ms) {
            return (SystemClock.elapsedRealtime() - createdAt) <= ms;
        }
    }

    /**
     * Created in the constructor, recreated lazily by ensureSipClient, and set to null by
     * destroySession. While it is null, dispatchIntent ignores every intent.
     */
    private SipManager sipClient;
    private Context context;
    private CallAudioManager audioRoute;
    /**
     * Guards sessionState, callState and the start and teardown of a session. releaseResources
     * takes toneLock while this is held, so stateLock must never be requested while toneLock is
     * held.
     */
    private Object stateLock = new Object();
    /**
     * Guards the two tone generators, the vibrator and the creation and release of audioRoute.
     * This keeps releaseResources from nulling them while a tone is playing.
     */
    private Object toneLock = new Object();
    /**
     * Generator on STREAM_DTMF, used for key tones once the call is connected.
     */
    private ToneGenerator inCallTone;
    /**
     * Generator on STREAM_MUSIC, used for key tones before the call is connected.
     */
    private ToneGenerator systemTone;
    /**
     * At most one exists at a time: beginSession cancels any previous timer, and releaseResources
     * cancels and clears it.
     */
    private Timer keepAliveTimer;
    private Vibrator vibrator;
    /**
     * Set by onInCall and cleared when a call is started, arrives or ends. It decides whether DTMF
     * is sent, which tone stream is used, and whether native-call hold applies.
     */
    private boolean connected;
    /**
     * Set by cancelCall before hanging up. Starting a call and onCallEnded both clear it.
     */
    private boolean terminated;
    private long startTime;
    /**
     * Stamped by onCallEnded. checkSessionTimeout waits until 8 s have passed since this stamp
     * before releasing resources.
     */
    private long lastEventTime;
    /**
     * Set after a native call put this call on hold, so that only the idle transition resumes it.
     */
    private boolean heldForNativeCall;

    /**
     * Volatile so that a write on the intent path is seen by the registration callback. Readers
     * copy it to a local first, so every check uses one object even if another thread clears the
     * field.
     */
    private volatile PendingDial pendingDial;

    private enum SessionState {
        Inactive,
        Active,
    }
    private PowerManager.WakeLock wakeLock;
    /**
     * Paired with sessionState: checkSessionTimeout treats an active session whose callState is
     * Inactive as releasable even while the app is in the foreground.
     */
    private SessionState callState = SessionState.Inactive;
    /**
     * Says whether the wake lock, timer and audio route were set up by beginSession.
     * acquireSession skips setup only when this is Active and the timer exists.
     */
    private SessionState sessionState = SessionState.Inactive;
    /**
     * Last requested speaker state. onInCall reapplies it once media is active, and a call ending
     * or failing clears it.
     */
    private boolean speakerPending;

    /**
     * Time of the last missed-call mark. onCancel uses it so that repeated cancels for the same
     * number produce one mark per 5 s.
     */
    private long lastNotifyTime = 0L;
    /**
     * Number of the last incoming call. onCancel compares it with the cancelled number.
     */
    private String remoteNumber;

    /**
     * Prepares a controller
     * @param context The application environment context
     */
    public SipCallController(Context context) {
        // The SipManager receives this object both as its account-state listener and as its event
        // listener, so all its callbacks land in this class.
        speakerPending = false;
        this.context = context;
        sessionState = SessionState.Inactive;
        if (sipClient == null) {
            sipClient = new SipManager(this.context, this, this);
        }

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off. It is not reference
        // counted, so the single release in releaseResources frees it however many acquires came
        // before.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, PowerManagerWakeLock);
        wakeLock.setReferenceCounted(false);
    }

    private SipManager getSipClient() {
        return sipClient;
    }

    /**
     * On network loss, reports the connection type only when the SIP client has been started.
     */
    @Override
    public void onDisconnected() {
        if (sipClient != null && sipClient.isStarted()) {
            sipClient.sendConnectionType();
        }
    }

    /**
     * On a new connection, tells a started SIP client that the IP address changed.
     */
    @Override
    public void onConnected(NetworkInfo networkInfo) {
        if (sipClient != null && sipClient.isStarted()) {
            sipClient.onIpChanged();
        }
    }

    /**
     * Replays a pending dial only on REG_STATE_REGISTERED within 5 s of its creation. Other states
     * inside that window keep it waiting. For example, registration 3 s after the request dials,
     * while any state change after 6 s just discards the request.
     */
    @Override
    public void onAccountStateChanged(RegistrationState state) {
        PendingDial pa = pendingDial;
        if (pa != null) {
            if (pa.isWithin(5000)) {
                if (state == RegistrationState.REG_STATE_REGISTERED) {
                    pendingDial = null;
                    startCall(pa.number, pa.video, pa.lineId, null);
                }
            } else {
                pendingDial = null;
            }
        }
    }

    // -------- CallSignal
    @Override
    public boolean isBusy() {
        // Busy means the native telephony call state is anything but idle, that is ringing or
        // off-hook.
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        return (tm != null) && (tm.getCallState() != android.telephony.TelephonyManager.CALL_STATE_IDLE);
    }

    /**
     * Matches a remote cancel against the current incoming number, throttles the missed-call mark,
     * and always turns the speaker off, even when the numbers do not match.
     */
    @Override
    public void onCancel(String number) {
        if (number == null) {
            return;
        }

        String rn = remoteNumber;
        if (rn == null) {
            return;
        }

        // Strips one leading "+" and then one leading "00" from both numbers, so that
        // international forms compare equal. For example, "+4412345" and "004412345" both become
        // "4412345".
        if (number.startsWith("+")) {
            number = number.substring(1);
        }

        if (number.startsWith("00")) {
            number = number.substring(2);
        }

        if (rn.startsWith("+")) {
            rn = rn.substring(1);
        }

        if (rn.startsWith("00")) {
            rn = rn.substring(2);
        }

        // Marks at most once per 5000 ms. For example, after a mark at 10000 ms, a cancel at 13000
        // is skipped (3000 is not over 5000), and one at 16000 is marked.
        long ms = SystemClock.elapsedRealtime();
        if (rn != null && rn.equals(number)) {
            if ((ms - lastNotifyTime) > 5000L) {
                // 弹出请求信息
                MissedCallGuard.getInstance().markMissedCall(number);
                lastNotifyTime = ms;
            }
        }

        // 关闭扩音器
        CallAudioManager cam = audioRoute;
        if (cam != null) {
            AudioManager am = cam.getAudioManager();
            if (am != null) {
                am.setSpeakerphoneOn(false);
            }
        }
    }

    /**
     * Runs when the call connects: it stops the pre-connect tones and switches the audio route
     * from playback to call mode.
     */
    @Override
    public void onInCall() {
        // 调用被接通
        connected = true;

        // Everything is done under toneLock, so releaseResources cannot release the generators or
        // the route in the middle of this sequence.
        synchronized (toneLock) {
            if (systemTone != null) {
                systemTone.stopTone();
            }

            if (inCallTone != null) {
                inCallTone.stopTone();
            }

            if (audioRoute != null) {
                // stop the tone playback
                audioRoute.stopPlayback();
                audioRoute.startCall();
            }
        }

        /**
         * 接通之后恢复之前请求的扩音
         * */
        if (speakerPending) {
            // Reapplies speaker only when the media state is ACTIVE. setSpeakerphone also stores
            // the value in speakerPending again.
            if (getSipClient().getMediaState() == ZKTelephony.MediaState.ACTIVE) {
                setSpeakerphone(true);
            }
        }
    }

    /**
     * Resets every per-call flag, including any pending dial, so nothing from this call carries
     * into the next one.
     */
    @Override
    public void onCallEnded() {
        pendingDial = null;

        boolean callEnded = connected;
        boolean wasCancelled = terminated;
        connected = false;
        heldForNativeCall = false;

        terminated = false;

        /**
         * 清除扩播的请求
         */
        speakerPending = false;

        // Restarts the 8 s idle countdown that checkSessionTimeout uses, so resources stay up
        // briefly after hang-up.
        updateLastEventTime();
        CallAudioManager cam = audioRoute;
        if (cam != null) {
            // Returns the audio mode to normal first, then stops playback and the call route and
            // turns the speaker off.
            cam.getAudioManager().setMode(AudioManager.MODE_NORMAL);

            cam.stopPlayback();
            cam.stopCall();
            cam.getAudioManager().setSpeakerphoneOn(false);
        }
    }

    @Override
    public void onRinging() {
        // 不做处理
    }

    /**
     * Records the caller for onCancel matching, clears the per-call flags, and starts the ringtone
     * on a route that is created if missing.
     */
    @Override
    public void onIncomingCall(String remoteNumber) {
        this.remoteNumber = remoteNumber;
        // 没有接通
        connected = false;
        heldForNativeCall = false;
        ensureAudioRoute();

        // The ringtone resource id comes from AppStorage and is passed unchanged to the audio
        // manager.
        int sid = AppStorage.getRingtoneResId();
        CallAudioManager cam = audioRoute;
        if (cam != null) {
            cam.playRingtone(sid);
        }
    }

    /**
     * Clears the speaker request so that a later call does not inherit it, and stops any ringback
     * or ringtone.
     */
    @Override
    public void onCallFailed(int errorCode) {
        /**
         * 清除扩音请求，停止播放
         * */
        speakerPending = false;
        CallAudioManager cam = audioRoute;
        if (cam != null) {
            cam.stopPlayback();
        }
    }

    // //////////////////////////////////////////////////
    // 呼叫线路处理
    // //////////////////////////////////////////////////

    private static final String DtmfToneKey = Settings.System.DTMF_TONE_WHEN_DIALING;
    /**
     * Tag given to the wake lock in the constructor.
     */
    private static final String PowerManagerWakeLock = "SipManagerWakeLock";

    /**
     * If a session is already active and its keep-alive timer is running, only the wake lock is
     * re-checked. The timer and audio route are not rebuilt. Otherwise beginSession sets everything
     * up under stateLock.
     */
    private void acquireSession() {
        synchronized (stateLock) {
            if (sessionState == SessionState.Active && keepAliveTimer != null) {
                if (wakeLock.isHeld() == false) {
                    wakeLock.acquire();
                }
                callState = SessionState.Active;
                return;
            }

            // beginSession runs while stateLock is held and takes toneLock inside
            // ensureAudioRoute, which follows the stateLock-then-toneLock order.
            beginSession();
            callState = SessionState.Active;
            sessionState = SessionState.Active;
        }
    }

    /**
     * Local feedback only: the tone plays when the system dial-tone setting and the ringer mode
     * allow it, and keys without a tone index are ignored.
     */
    private void playDtmfTone(char pressedKey) {
        // 检查是否开启了按键音
        if (isDtmfToneEnabled()) {
            int toneType = keyToIndex(pressedKey);
            if (toneType != -1) {
                playTone(toneType);
            }
        }
    }

    /**
     * Starts the client only when it is on hook, so a call in progress is never restarted.
     * Exceptions are swallowed, so callers carry on with whatever client exists.
     */
    public void ensureSipClient() {
        try {
            if (sipClient == null) {
                sipClient = new SipManager(context, this, this);
            }

            CallState cst = sipClient.getCallState();
            /**
             * 状态是挂机的状态，那么就可以直接启动
             */
            if (cst == CallState.CALL_STATE_ON_HOOK) {
                sipClient.start();
            }
        } catch (Exception ex) {
            // 出现异常可以忽略
        }
    }

    private boolean isRegistered() {
        return (sipClient != null && sipClient.getAccountState() == RegistrationState.REG_STATE_REGISTERED);
    }

    /**
     * Starts the SIP stack only when on hook, and marks both states active without running
     * beginSession. With no client, it goes through onStartRequested, which rebuilds the full
     * session.
     */
    public void connect() {
        try {
            if (sipClient != null) {
                CallState cst = sipClient.getCallState();
                /**
                 * 状态是挂机的状态，那么就可以直接重置
                 */
                if (cst != CallState.CALL_STATE_ON_HOOK) {
                    return;
                }

                callState = SessionState.Active;
                sessionState = SessionState.Active;
                sipClient.startStack();
            } else {
                onStartRequested();
            }
        } catch (Exception ex) {
            // 出现异常可以忽略
        }
    }

    /**
     * Called from the timer thread every 8 s. It only acts on hook, and it releases when 8 s have
     * passed since lastEventTime and either the app is in the background or callState is Inactive.
     */
    public void checkSessionTimeout() {
        if (sipClient != null) {
            CallState cst = sipClient.getCallState();
            if (cst != CallState.CALL_STATE_ON_HOOK) {
                return;
            }

            boolean isInForeground = AppStorage.isForeground();
            boolean releaseResources = false;

            // Reads and updates the session flags under stateLock. releaseResources then takes
            // toneLock inside it.
            synchronized (stateLock) {
                SessionState oldState = sessionState;

                // 必须是对应的已经激活
                boolean isDanger = (sessionState == SessionState.Active && callState == SessionState.Inactive);

                // 当前时间
                long now = SystemClock.elapsedRealtime();

                // 应该作为空闲的状态
                boolean timeoutEvent = ((now - startTime) >= 8000) && (now - lastEventTime >= 8000);
                // release when the app is not in foreground
                // or the session is inactive, and the idle time has passed.
                releaseResources = ((!isInForeground || isDanger) && timeoutEvent);
                // For example, with lastEventTime 100000 ms and the app in the background, a tick
                // at 107000 keeps everything, while the tick at 108000 cancels the timer, stops
                // tones and route, releases the wake lock and marks the session inactive.
                if (releaseResources) {
                    releaseResources();

                    sessionState = SessionState.Inactive;
                    if (oldState != SessionState.Inactive) {
                        return;
                    }
                }
            }
        }
    }

    public void startSession() {
        // 1. 开启对应的会话
        acquireSession();
    }

    /**
     * Stops the SIP client but keeps the timer, wake lock and audio route. The client object is
     * kept, so connect or restartStack can start it again.
     */
    public void resetSession() {
        if (sipClient != null) {
            CallState cst = sipClient.getCallState();
            /**
             * 状态是挂机的状态，那么就可以直接重置
             */
            if (cst != CallState.CALL_STATE_ON_HOOK) {
                return;
            }

            /**
             * 1. 写明状态标记
             * 2. 停止 sip client
             */
            synchronized (stateLock) {
                sessionState = SessionState.Inactive;
                callState = SessionState.Inactive;

                if (sipClient != null) {
                    sipClient.stop();
                }
            }
        }
    }

    /**
     * Full teardown, only when on hook. Afterwards sipClient is null, so dispatchIntent ignores
     * intents until connect rebuilds the session through onStartRequested.
     */
    public void destroySession() {
        if (sipClient != null) {
            CallState cst = sipClient.getCallState();
            /**
             * 状态是挂机的状态，那么就可以直接重置
             */
            if (cst != CallState.CALL_STATE_ON_HOOK) {
                return;
            }
            /**
             * 1. 写明状态标记
             * 2. 停止定时器
             * 3. 释放资源
             * 4. 释放 sip client
             */
            synchronized (stateLock) {
                // 释放资源
                releaseResources();

                sessionState = SessionState.Inactive;
                if (sipClient != null) {
                    sipClient.stop();
                }
                // Setting the field to null makes the next ensureSipClient construct a fresh
                // SipManager.
                sipClient = null;
            }
        }
    }

    /**
     * Order matters: the wake lock is taken first so the device stays awake, then the timer is
     * started, then the audio route is created, and the SIP client is started last.
     */
    private void beginSession() {
        // 2. 打开电源锁用于保持连接
        if (wakeLock.isHeld() == false) {
            wakeLock.acquire();
        }

        // 3. 启动保活定时器
        if (keepAliveTimer != null) {
            // Cancelling the old timer keeps two timers from ticking checkSessionTimeout in
            // parallel.
            keepAliveTimer.cancel();
        }

        keepAliveTimer = new Timer("SipPhoneTimer");
        // First tick after 8000 ms, then every 8000 ms at fixed rate on the thread named
        // "SipPhoneTimer".
        keepAliveTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // 检查会话是否超时
                onTimerTick();
            }
        }, 8000, 8000);

        ensureAudioRoute();

        // 4. 启动 SIP Client，如果初始化失败也没有关系，如果有新的指令过来的话再处理
        ensureSipClient();
    }

    /**
     * Op 15: enables or disables the video stream from the "enable_video_call" extra, which
     * defaults to off.
     */
    public void handleVideoToggle(Intent intent) {
        int lineId = intent.getIntExtra("lineId", -1);
        boolean isEnabled = intent.getBooleanExtra("enable_video_call", false);
        this.sipClient.setVideoEnabled(isEnabled);
    }

    /**
     * Op 16: switches the camera; "enable_video_switch" defaults to true (front).
     */
    public void handleVideoSwitch(Intent intent) {
        boolean isFront = intent.getBooleanExtra("enable_video_switch", true);
        this.sipClient.switchCamera(isFront);
    }

    /**
     * Op 14: toggles the local preview from "enable_preview", which defaults to on.
     */
    public void handlePreviewToggle(Intent intent) {
        int lineId = intent.getIntExtra("lineId", -1);
        boolean isEnabled = intent.getBooleanExtra("enable_preview", true);
        this.sipClient.setPreviewEnabled(isEnabled);
    }

    /**
     * Op 12: passes the "videoOrientation" extra, default 0, to the client.
     */
    public void handleVideoOrientation(Intent intent) {
        int lineId = intent.getIntExtra("lineId", -1);
        int orientation = intent.getIntExtra("videoOrientation", 0);
        this.sipClient.setVideoOrientation(orientation);
    }

    /**
     * Op 11: hands the local surface of the current TelephonyManager2 line to the client. Nothing
     * happens when there is no line.
     */
    public void handleLocalVideo(Intent intent) {
        int lineId = intent.getIntExtra("lineId", -1);
        if (TelephonyManager2.getInstance().getLine() != null) {
            Surface surface = TelephonyManager2.getInstance().getLine().getLocalSurface();
            this.sipClient.setPreviewVideoSurface(lineId, surface);
        }
    }

    /**
     * Op 13: the same as the local case, but for the remote surface.
     */
    public void handleRemoteVideo(Intent intent) {
        int lineId = intent.getIntExtra("lineId", -1);
        if (TelephonyManager2.getInstance().getLine() != null) {
            Surface surface = TelephonyManager2.getInstance().getLine().getRemoteSurface();
            this.sipClient.setIncomingVideoSurface(lineId, surface);
        }
    }

    /**
     * Refreshes the session before every operation, so any intent re-acquires the wake lock and
     * restarts a released timer. The operation code comes from the "telephonyOp" extra.
     */
    public void dispatchIntent(Intent intent) {
        /**
         * 通信连接
         */
        if (this.sipClient == null) {
            return;
        }

        /**
         * 获取对应的电源锁来打开连接
         */
        acquireSession();

        do {
            // A missing extra gives -1, and it falls to default like any unknown code, so nothing
            // happens.
            int op = intent.getIntExtra("telephonyOp", -1);

            switch (op) {
                // Dial calls startSession again. Since dispatchIntent already activated the
                // session, this only re-checks the wake lock.
                case 0: {
                    startSession();
                    handleDial(intent);
                }
                break;
                // 接听呼叫
                case 1: {
                    handleAnswer(intent);
                }
                break;
                // 拒绝呼入
                case 2: {
                    handleDecline(intent);
                }
                break;
                case 3: {
                    handleCancel(intent);
                }
                break;
                // 按下按键
                case 4: {
                    handleKeyPress(intent);
                }
                break;
                // Hold状态的变更
                case 5: {
                    handleHold(intent);
                }
                break;
                // 静音的状态变更
                case 6: {
                    handleMute(intent);
                }
                break;
                // 扩音器状态变更
                case 7: {
                    handleSpeaker(intent);
                }
                break;
                // 状态变更
                case 8: {
                    handleMode(intent);
                }
                break;
                case 9: {
                    handlePreview(intent);
                }
                break;
                case 10: {
                    handleVideoStop(intent);
                }
                break;
                // 本人视频
                case 11: {
                    handleLocalVideo(intent);
                }
                break;
                // 改变视频方向
                case 12: {
                    handleVideoOrientation(intent);
                }
                break;
                // 对方视频
                case 13: {
                    handleRemoteVideo(intent);
                }
                break;
                case 14: {
                    handlePreviewToggle(intent);
                }
                break;
                case 15: {
                    handleVideoToggle(intent);
                }
                break;
                // 切换前置/后置摄像头
                case 16: {
                    handleVideoSwitch(intent);
                }
                break;
                default:
                    break;
            }
        } while (false);
    }

    /**
     * 定时器触发时调用
     * */
    private void onTimerTick() {
        // 1. sip callState 状态的检查并且检测会话是否超时
        checkSessionTimeout();
    }

    /**
     * Entry that builds the full session through acquireSession, and the fallback used by connect
     * when no client exists.
     */
    public void onStartRequested() {
        startSession();
    }

    public void onIdleTick() {

    }

    // ////////////////////////////////////////
    // 具体的操作处理
    // ///////////////////////////////////////

    private void handleVideoStop(Intent intent) {
        // Op 10: stops recording on the client.
        SipManager sm = getSipClient();
        if (sm != null) {
            sm.stopRecording();
        }
    }

    /**
     * Op 9: starts recording on the client.
     */
    private void handlePreview(Intent intent) {
        SipManager sm = getSipClient();
        if (sm != null) {
            sm.startRecording();
        }
    }

    /**
     * 处理模式变更
     *
     * @param intent 事件携带的信息
     */
    private void handleMode(Intent intent) {
        // A missing "mode" extra defaults to 1, and the value goes unchanged to adjustMode.
        int mode = intent.getIntExtra("mode", 1);
        SipManager sm = getSipClient();
        if (sm != null) {
            sm.adjustMode(mode);
        }
    }

    private void handleSpeaker(Intent intent) {
        // Op 7: a missing "speakerState" extra means speaker off.
        boolean speakerOn = intent.getBooleanExtra("speakerState", false);
        // 设置扩音器的状态
        setSpeakerphone(speakerOn);
    }

    private void handleMute(Intent intent) {
        // Op 6: a missing "muteState" extra unmutes.
        boolean muteState = intent.getBooleanExtra("muteState", false);
        SipManager sm = getSipClient();
        if (sm != null) {
            sm.setMuted(muteState);
        }
    }

    private void handleHold(Intent intent) {
        int lineId = intent.getIntExtra("lineId", -1);

        // Op 5: a missing lineId throws a RuntimeException that propagates out of dispatchIntent.
        // Otherwise the call is held or resumed.
        if (lineId == -1) {
            throw new RuntimeException("No or invalid Line ID.");
        } else {
            boolean holdState = intent.getBooleanExtra("holdState", false);
            setHold(holdState);
        }
    }

    /**
     * 处理按键变更的时候的操作进行处理
     *
     * @param intent 事件携带的信息
     */
    private void handleKeyPress(Intent intent) {
        // The '^' default marks a missing key and skips everything.
        char pressedKey = intent.getCharExtra("pressedKeyChar", '^');
        if (pressedKey != '^') {
            // Vibration and the local tone happen even before the call connects.
            vibrate();
            playDtmfTone(pressedKey);

            /**
             * 只有在通话连接通之后才可以发送 dtmf
             * */
            SipManager dc = getSipClient();
            // DTMF goes to the far end only after onInCall has set connected.
            if (dc != null && isConnected()) {
                dc.sendDtmf(pressedKey);
            }
        }
    }

    /**
     * 处理拒绝呼入
     *
     * @param intent 事件携带的信息
     */
    private void handleDecline(Intent intent) {
        int lineId = intent.getIntExtra("lineId", -1);

        // Op 2: like hold, a missing lineId throws out of dispatchIntent.
        if (lineId == -1) {
            throw new RuntimeException("No or invalid Line ID.");
        }

        SipManager dc = getSipClient();
        if (dc != null) {
            // Declines through the client, then stops the ringtone.
            dc.answer(SipManager.AnswerCode.DECLINE);
        }

        CallAudioManager am = audioRoute;
        if (am != null) {
            am.stopPlayback();
        }
    }

    /**
     * 处理手机被取消的流程
     *
     * @param intent 事件携带的信息
     */
    private void handleCancel(Intent intent) {
        int lineId = intent.getIntExtra("lineId", -1);

        if (lineId == -1) {
            throw new RuntimeException("No or invalid Line ID.");
        } else {
            // Clears any pending dial first, so a later registration cannot redial the cancelled
            // call.
            pendingDial = null;
            cancelCall();
        }
    }

    /**
     * 接听呼叫
     *
     * @param intent 事件携带的信息
     */
    private void handleAnswer(Intent intent) {
        // Op 1: answers with the video flag, default off, then runs the same tone and route switch
        // as onInCall.
        int lineId = intent.getIntExtra("lineId", -1);
        boolean videoEnable = intent.getBooleanExtra("isVideoCallVideoEnable", false);

        if (lineId == -1) {
            throw new RuntimeException("No or invalid Line ID.");
        } else {
            SipManager dc = getSipClient();
            if (dc != null) {
                dc.answerWithVideo(SipManager.AnswerCode.OK, videoEnable);
            }

            // Tones are stopped and the route switched right away, rather than waiting for
            // onInCall.
            synchronized (toneLock) {
                if (systemTone != null) {
                    systemTone.stopTone();
                }

                if (inCallTone != null) {
                    inCallTone.stopTone();
                }

                if (audioRoute != null) {
                    // stop the tone playback
                    audioRoute.stopPlayback();
                    audioRoute.startCall();
                }
            }
        }
    }

    /**
     * 处理拨打电话
     *
     * @param intent 事件携带的信息
     */
    private void handleDial(Intent intent) {
        // Op 0: an empty or missing phone number is ignored silently, with no error broadcast.
        String phoneNumber = intent.getStringExtra("phoneNumber");
        String identifier = intent.getStringExtra("identifier");

        if (!TextUtils.isEmpty(phoneNumber)) {
            boolean isPstnCall = intent.getBooleanExtra("isPstnCall", false);
            boolean isVideoCall = intent.getBooleanExtra("isVideoCall", false);
            int videoOrientation = intent.getIntExtra("videoOrientation",0);
            boolean isVideoCallVideoEnable = intent.getBooleanExtra("isVideoCallVideoEnable", false);

            // 获取线路 ID
            int lineId = intent.getIntExtra("lineId", -1);
            if (lineId == -1) {
                throw new RuntimeException("No or invalid Line ID.");
            } else if (!HttpClient.isNetworkAvailable(context)) {
                //1.网络环境检测
                Intent telError = new Intent();
                // With no network, a TelephonyError event carrying the lineId is broadcast
                // locally, and no dial is attempted.
                telError.putExtra("eventType", (Parcelable) ZKTelephony.TelephonyEventType.TelephonyError);
                telError.putExtra("lineId", lineId);
                BroadcastDispatcher.sendLocalBroadcast(context, telError);
            } else {
                isRegistered();
                if (isVideoCall) {
                    // Video calls ignore isPstnCall and the identifier, so they always use the
                    // non-PSTN prefix.
                    startVideoCall(phoneNumber, lineId, isVideoCallVideoEnable, videoOrientation);
                } else {
                    // 启动执行呼叫的线路,呼叫线路
                    startCall(phoneNumber, isPstnCall, lineId, identifier);
                }

                onIdleTick();
            }
        }
    }

    private void ensureAudioRoute() {
        if (audioRoute == null) {
            // The null check is repeated under toneLock before creation, the same lock that
            // releaseResources uses when it nulls this field.
            synchronized (toneLock) {
                if (audioRoute == null) {
                    audioRoute = new CallAudioManager(context);
                }
            }
        }
    }

    /**
     * 通话是否已接通
     *
     * @return 接通状态
     */
    private boolean isConnected() {
        return connected;
    }

    /**
     * Maps dial-pad characters to ToneGenerator DTMF tones, with '*' to TONE_DTMF_S and '#' to
     * TONE_DTMF_P. Any other character returns -1.
     */
    private int keyToIndex(char pressedKey) {
        switch (pressedKey) {
            case '*':
                return ToneGenerator.TONE_DTMF_S;
            case '0':
                return ToneGenerator.TONE_DTMF_0;
            case '1':
                return ToneGenerator.TONE_DTMF_1;
            case '2':
                return ToneGenerator.TONE_DTMF_2;
            case '3':
                return ToneGenerator.TONE_DTMF_3;
            case '4':
                return ToneGenerator.TONE_DTMF_4;
            case '5':
                return ToneGenerator.TONE_DTMF_5;
            case '6':
                return ToneGenerator.TONE_DTMF_6;
            case '7':
                return ToneGenerator.TONE_DTMF_7;
            case '8':
                return ToneGenerator.TONE_DTMF_8;
            case '9':
                return ToneGenerator.TONE_DTMF_9;
            case '#':
                return ToneGenerator.TONE_DTMF_P;
        }

        return -1;
    }

    /**
     * Tears down under toneLock in a fixed order: the timer, both tone generators, the audio
     * route, the vibrator, and the wake lock last. Each field is set to null so that the ensure
     * methods rebuild it on demand.
     */
    private void releaseResources() {
        synchronized (toneLock) {
            // 1. 停止keep alive的计时器
            if (keepAliveTimer != null) {
                keepAliveTimer.cancel();
                keepAliveTimer = null;
            }

            // 2. 停止基础音频的回路
            if (systemTone != null) {
                systemTone.stopTone();
                systemTone.release();
                systemTone = null;
            }

            // 3. 停止通话音频的回路
            if (inCallTone != null) {
                inCallTone.stopTone();
                inCallTone.release();
                inCallTone = null;
            }

            // 4. 停止音频的播放进程
            if (audioRoute != null) {
                audioRoute.stopCall();
                audioRoute.release();
                audioRoute = null;
            }

            if (vibrator != null) {
                vibrator.cancel();
                vibrator = null;
            }

            // 5. 关闭电源锁
            if (wakeLock.isHeld()) {
                // One release is enough because the lock is not reference counted.
                wakeLock.release();
            }
        }
    }

    private void updateLastEventTime() {
        lastEventTime = SystemClock.elapsedRealtime();
    }

    /**
     * Public entry for native telephony state values. The hold or resume logic lives in
     * onNativeCallState.
     */
    public void onNativeCallStateChanged(int value) {
        onNativeCallState(value);
    }

    /**
     * 返回是否开启了 DTMF 声音
     *
     * @return DTMF 声音效果是否开启
     */
    private boolean isDtmfToneEnabled() {
        // A missing setting counts as enabled (default 1).
        boolean touchTonesEnabled = (Settings.System.getInt(
                context.getContentResolver(), DtmfToneKey, 1) == 1);

        if (touchTonesEnabled == false) {
            return false;
        }

        AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        // Tones also need the ringer to be normal: silent and vibrate modes both suppress them.
        int rm = am.getRingerMode();
        return rm != AudioManager.RINGER_MODE_SILENT && rm != AudioManager.RINGER_MODE_VIBRATE;
    }

    /**
     * 确保对应的系统音频线路处于打开的状态
     */
    private void ensureTones() {
        // Checks without the lock first, so the common case of a generator that already exists
        // costs nothing. The choice is re-made under toneLock because connected may have changed.
        boolean isNeeded = isConnected() ? (inCallTone == null) : (systemTone == null);
        if (isNeeded) {
            synchronized (toneLock) {
                boolean connected = isConnected();
                if (connected == false) {
                    // 如果未接通，使用音乐音频流
                    if (systemTone == null) {
                        try {
                            // Volume 80 on ToneGenerator's 0-100 scale. If creation fails the
                            // field stays null, and playTone then plays nothing.
                            systemTone = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
                        } catch (Exception e) {
                            // 如果出现无法使用的情况，那么就不使用系统音频
                            systemTone = null;
                        }
                    }
                } else {
                    // 如果已接通，使用 DTMF 音频流
                    if (inCallTone == null) {
                        try {
                            // Once connected, tones use the DTMF stream at volume 80 instead of
                            // the music stream.
                            inCallTone = new ToneGenerator(AudioManager.STREAM_DTMF, 80);
                        } catch (Exception e) {
                            // 如果出现无法使用的情况，那么就不使用通话音频
                            inCallTone = null;
                        }
                    }
                }
            }
        }
    }

    /**
     * Picks the generator that matches the current connection state, stops any tone still
     * sounding, and plays the new one for 150 ms.
     */
    private void playTone(int toneType) {
        // 1. 确保业务正常
        ensureTones();

        // 2. 执行发送业务声音
        synchronized (toneLock) {
            // 播放音频
            if (!isConnected()) {
                if (systemTone != null) {
                    systemTone.stopTone();
                    systemTone.startTone(toneType, 150);
                }
            } else if (inCallTone != null) {
                inCallTone.stopTone();
                inCallTone.startTone(toneType, 150);
            }
        }
    }

    private void vibrate() {
        // 是否开启振动
        if (DeviceFeatures.isHapticEnabled()) {
            synchronized (toneLock) {
                // The vibrator is fetched lazily and set to null by releaseResources, so it is
                // fetched again after a teardown.
                if (vibrator == null) {
                    vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                }

                // 如果系统振动效果可用
                if (vibrator != null) {
                    // Repeat index -1 plays VIBRATE_PATTERN once.
                    vibrator.vibrate(VIBRATE_PATTERN, -1);
                }
            }
        }
    }

    /**
     * A ringing or off-hook native call holds the call, and idle resumes it. heldForNativeCall
     * makes each transition send one hold request instead of one per state event. Nothing happens
     * until the call is connected, and the flag is reset when a call starts or ends.
     */
    private void onNativeCallState(int reason) {
        switch (reason) {
            // ringing or off-hook
            case TelephonyManager.CALL_STATE_RINGING:
            case TelephonyManager.CALL_STATE_OFFHOOK: {
                /**
                 * 设置通话保持事件
                 */
                if (isConnected() && !heldForNativeCall) {
                    setHold(true);
                    heldForNativeCall = true;
                }
            }
            break;
            // idle
            case TelephonyManager.CALL_STATE_IDLE: {
                if (isConnected() && heldForNativeCall) {
                    setHold(false);
                    heldForNativeCall = false;
                }
            }
            break;
        }
    }

    /**
     * Null becomes "", so buildDialCode never gets null from here. Only one prefix is removed: for
     * example, "0044123" becomes "44123" and "+44123" becomes "44123".
     */
    private String normalizeNumber(String phoneNumber) {
        if (phoneNumber == null) {
            phoneNumber = "";
        } else {
            // 判断是否有"00"或"+"的前缀
            if (phoneNumber.startsWith("00")) {
                // replaceFirst removes the first "00", which here is the leading one.
                phoneNumber = phoneNumber.replaceFirst("00", "");
            } else if (phoneNumber.startsWith("+")) {
                phoneNumber = phoneNumber.substring(1);
            }
        }

        return phoneNumber;
    }

    /**
     * Adds the routing prefix. For example, "44123" becomes "*30044123" for a PSTN call and
     * "*244123" otherwise.
     */
    private String buildDialCode(String phoneNumber, boolean isPstnCall) {
        if (phoneNumber == null) {
            return null;
        } else if (isPstnCall) {
            return "*300" + phoneNumber;
        } else {
            return "*2" + phoneNumber;
        }
    }

    /**
     * Same preparation as startCall, always with the non-PSTN prefix, then dials through dialVideo
     * with the enable flag and orientation.
     */
    private void startVideoCall(String phoneNumber, int lineId, boolean isVideoCallVideoEnable, int videoOrientation) {
        // 1. 规范化给定的电话号码
        phoneNumber = normalizeNumber(phoneNumber);

        // 构造实际需要呼叫得到号码
        phoneNumber = buildDialCode(phoneNumber, false);

        // 没有挂断的时候，通话保持标记应为未开启
        connected = false;
        heldForNativeCall = false;

        terminated = false;

        // The route is created if missing so that the speaker can be forced off before dialing.
        ensureAudioRoute();
        // 关闭扩音器
        CallAudioManager cam = audioRoute;
        if (cam != null) {
            AudioManager am = cam.getAudioManager();
            am.setSpeakerphoneOn(false);
        }

        // 判断是否需要连接
        ensureSipClient();
        SipManager client = sipClient;

        client.getAccountState();

        // 启动客户端拨打电话
        client.dialVideo(lineId, phoneNumber, isVideoCallVideoEnable, videoOrientation);
    }

    /**
     * Normalizes and prefixes the number, resets the per-call flags, forces the speaker off, makes
     * sure the client is running, then dials.
     */
    private void startCall(String phoneNumber, boolean isPstnCall, int lineId, String identifier) {
        // 1. 规范化给定的电话号码
        phoneNumber = normalizeNumber(phoneNumber);

        // 构造实际需要呼叫得到号码
        phoneNumber = buildDialCode(phoneNumber, isPstnCall);

        // 没有挂断的时候，通话保持标记应为未开启
        connected = false;
        heldForNativeCall = false;

        terminated = false;

        /**
         * 关闭扩音器
         */
        ensureAudioRoute();
        CallAudioManager cam = audioRoute;
        if (cam != null) {
            AudioManager am = cam.getAudioManager();
            am.setSpeakerphoneOn(false);
        }

        // 判断是否需要连接
        ensureSipClient();
        SipManager client = getSipClient();

        // A PSTN call with an identifier sends it through dialWithHeader; without one it uses
        // dialDefault. Non-PSTN calls use plain dial.
        if (isPstnCall) {
            // PSTN 呼叫
            if (TextUtils.isEmpty(identifier)) {
                client.dialDefault(lineId, phoneNumber);
            } else {
                client.dialWithHeader(lineId, phoneNumber, identifier);
            }
        } else {
            // 启动客户端拨打电话
            client.dial(lineId, phoneNumber);
        }
    }

    /**
     * Restarts the SIP stack of an existing client. It does nothing after destroySession.
     */
    public void restartStack() {
        SipManager client = getSipClient();
        if (client != null) {
            client.startStack();
        }
    }

    /**
     * Sets terminated before hanging up, so the flag is already set if onCallEnded follows. It
     * then stops playback and the call route.
     */
    public void cancelCall() {
        terminated = true;

        SipManager dc = getSipClient();
        if (dc != null) {
            dc.hangup();
        }

        CallAudioManager am = audioRoute;
        if (am != null) {
            am.stopPlayback();
            am.stopCall();
        }
    }

    /**
     * Placing a call on hold or taking it off hold is the only action that handleHold and the
     * native call-state handler take; neither touches the screen or the audio route here.
     */
    private void setHold(boolean newState) {
        SipManager client = getSipClient();
        if (client != null) {
            client.setHold(newState);
        }
    }

    private void setSpeakerphone(boolean newState) {
        // Stored first, so onInCall can reapply the choice after the call connects.
        speakerPending = newState;

        ensureAudioRoute();
        CallAudioManager cam = audioRoute;
        if (cam != null) {
            // Speaker on stops Bluetooth SCO and speaker off starts it, so audio goes either to
            // the loudspeaker or to a Bluetooth headset.
            if (newState) {
                cam.stopBluetoothSco();
            } else {
                cam.startBluetoothSco();
            }

            cam.getAudioManager().setSpeakerphoneOn(newState);
        }
    }
}
