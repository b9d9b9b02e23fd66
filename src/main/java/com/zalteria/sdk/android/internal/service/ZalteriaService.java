/*
 * Runs as a sticky background Android service that keeps the SDK's call signaling alive. onCreate
 * builds the XMPP signal listener and the SIP controller, attaches them to the shared
 * NetworkMonitor, and registers screen, phone call-state and (API 23+) device-idle receivers;
 * onDestroy undoes each of these. Work arrives as start intents: handleCommand routes the watchdog
 * action and the string commands in the paramCommand extra to connect, ping or stop XMPP and SIP,
 * mostly only while SdkSettings reports a logged-in user. Connectivity changes reach the SIP
 * controller and a local listener that informs JNIBridge and resumes pending sync work.
 */
package com.zalteria.sdk.android.internal.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.zalteria.sdk.android.internal.api.SdkSettings;
import com.zalteria.sdk.android.internal.api.ZalteriaServiceController;
import com.zalteria.sdk.android.internal.main.AlarmScheduler;
import com.zalteria.sdk.android.internal.main.AppStorage;
import com.zalteria.sdk.android.internal.main.Connector;
import com.zalteria.sdk.android.internal.main.JNIBridge;
import com.zalteria.sdk.android.internal.main.ProfileManager;
import com.zalteria.sdk.android.internal.main.alert.sender.MissedCallNotifier;
import com.zalteria.sdk.android.internal.main.contacts.AvatarDownloader;
import com.zalteria.sdk.android.internal.service.sip.SipCallController;
import com.zalteria.sdk.android.internal.service.xmpp.CallSignalHandler;
import com.zalteria.sdk.android.internal.service.xmpp.XmppSignalListener;

public class ZalteriaService extends Service {

    protected static final String TAG = "[SIP] -" + ZalteriaService.class.getSimpleName();

    private CallSignalHandler xmppConnection;
    private NetworkMonitor networkMonitor;
    private SipCallController sipController;
    private PhoneStateListener phoneStateListener;
    private BroadcastReceiver idleReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service unbindable; it is driven only through start intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        getApplicationContext();
        // xmppListener is a final field set during construction, so it already exists here even
        // though it is declared further down.
        xmppConnection = new XmppSignalListener(xmppListener);
        networkMonitor = NetworkMonitor.getInstance(this);
        // Started before listeners are added, so the baseline network type is recorded first.
        networkMonitor.start();
        // sipController is still null at this point, so addListener ignores it; initSipController
        // registers the controller once it has been built.
        networkMonitor.addListener(sipController);
        networkMonitor.addListener(networkListener);
        initSipController();
        registerScreenReceiver();
        registerPhoneStateListener();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            idleReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    PowerManager pm
                            = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    // Only entering idle mode is reported here; leaving idle mode does not call
                    // setDeviceIdle(false) in this receiver.
                    if (pm.isDeviceIdleMode()) {
                        Connector.getInstance().setDeviceIdle(true);
                    }
                }
            };
            registerReceiver(idleReceiver,
                    new IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterPhoneStateListener();
        unregisterScreenReceiver();
        // The idle receiver exists only on API 23+, hence the null check before unregistering.
        if (null != idleReceiver) {
            unregisterReceiver(idleReceiver);
            idleReceiver = null;
        }
        if (null != networkMonitor) {
            networkMonitor.stop();
            networkMonitor = null;
        }
        if (null != xmppConnection) {
            xmppConnection.onStop();
            xmppConnection = null;
        }
        if (null != sipController) {
            sipController.destroySession();
            sipController = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            handleCommand(intent, flags, startId);
        }
        // START_STICKY asks the system to recreate the service after it is killed. It may then
        // call onStartCommand with a null intent, which the check above skips.
        return START_STICKY;
    }

    private class ScreenReceiver extends BroadcastReceiver {

        // Screen on/off events are received but not acted upon.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            }
            else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            }
        }
    }

    private BroadcastReceiver screenReceiver = new ScreenReceiver();
    private Handler handler = new Handler();

    private void initSipController() {
        // Built with the application context. It is added to the monitor only if onCreate has
        // already obtained networkMonitor.
        sipController = new SipCallController(getApplicationContext());
        if (networkMonitor != null) {
            networkMonitor.addListener(sipController);
        }
    }

    private static final String COMMAND_TELEPHONY_OPERATION = "cmdTelephonyOp";

    private static final String COMMAND_SIP_START = "cmdStartSip";

    private static final String COMMAND_SIP_STOP = "cmdStopSip";

    private static final String COMMAND_SERVICE_START = "cmdStartService";

    private static final String COMMAND_SERVICE_STOP = "cmdStopService";
    private static final String COMMAND_XMPP_PING = "xmppPing";

    private void handleCommand(Intent intent, int flags, int startId) {
        // Watchdog intents are recognised by their action and never reach the paramCommand parsing
        // below.
        if ("com.zalteria.sdk.android.service.WATCHDOG".equals(intent.getAction())) {
            checkWatchdog();
        }
        else {
            // Login state is read once and applies to whichever command branch follows.
            boolean loggedIn = SdkSettings.getInstance().isUserLoggedIn();
            String command = intent.getStringExtra("paramCommand");
            if (COMMAND_TELEPHONY_OPERATION.equals(command)) {
                // connectXmpp checks login itself; the intent is forwarded to SIP only when a user
                // is logged in and a controller exists.
                connectXmpp();
                if (null != sipController && loggedIn) {
                    sipController.dispatchIntent(intent);
                }
            }
            else if (COMMAND_SIP_START.equals(command)) {
                startSip();
                AlarmScheduler.scheduleWatchdog(this);
            }
            else if (COMMAND_SIP_STOP.equals(command)) {
                // Ignored while AppStorage reports the app in the foreground, so SIP and the
                // watchdog alarm stay active then.
                if (!AppStorage.isForeground()) {
                    stopSip();
                    AlarmScheduler.cancelWatchdog(this);
                }
            }
            else if (COMMAND_SERVICE_START.equals(command)) {
                startService();
            }
            else if (COMMAND_XMPP_PING.equals(command)) {
                // Runs pingXmpp off the main thread, which is the thread onStartCommand is called
                // on.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        pingXmpp();
                    }
                }).start();
            }
            else if (COMMAND_SERVICE_STOP.equals(command)) {

                // stopSelf leads to onDestroy, which tears down every receiver and connection set
                // up in onCreate.
                stopSelf();
            }
        }
    }

    /**
     * With a user logged in, this pings XMPP if its handler reports ready and restarts it
     * otherwise, then has SIP check its session timeout and client. With no user logged in, it
     * cancels the watchdog alarm and stops this service instead.
     */
    private void checkWatchdog() {
        if (SdkSettings.getInstance().isUserLoggedIn()) {
            if (null != xmppConnection) {
                if (xmppConnection.isReady()) {
                    xmppConnection.pingServer();
                }
                else {
                    xmppConnection.onStart();
                }
            }
            if (null != sipController) {
                sipController.checkSessionTimeout();
                sipController.ensureSipClient();
            }
        }
        else {
            AlarmScheduler.cancelWatchdog(this);
            ZalteriaServiceController.stopService(this);
        }
    }

    private void pingXmpp() {
        if (SdkSettings.getInstance().isUserLoggedIn()) {
            // The field is copied to a local because this runs on a background thread, and
            // onDestroy may null the field between the check and the ping.
            CallSignalHandler connection = xmppConnection;
            // When Connector is not connected, the IM service is started instead of pinging.
            if (!Connector.getInstance().isConnected()) {
                Connector.getInstance().startIMService();
            }
            else if (null != connection) {
                connection.pingServer();
            }
        }
    }

    private void connectXmpp() {
        CallSignalHandler connection = xmppConnection;
        if (null != connection) {
            if (!connection.isSessionActive()) {
                if (SdkSettings.getInstance().isUserLoggedIn()) {
                    connection.onStart();
                }
            }
        }
    }

    /**
     * When a controller is newly created, XMPP is connected and onStartRequested is called. An
     * existing controller only gets connect, with no XMPP step.
     */
    private void startSip() {
        if (SdkSettings.getInstance().isUserLoggedIn()) {
            if (null == sipController) {
                initSipController();
                connectXmpp();
                if (null != sipController) {
                    sipController.onStartRequested();
                }
            }
            else {
                sipController.connect();
            }
        }
    }

    /**
     * Unlike startSip, this always connects XMPP and calls onStartRequested, creating a controller
     * first only if none exists.
     */
    private void startService() {
        if (SdkSettings.getInstance().isUserLoggedIn()) {
            if (null == sipController) {
                initSipController();
            }
            connectXmpp();
            if (null != sipController) {
                sipController.onStartRequested();
            }
        }
    }

    private void stopSip() {
        if (null != sipController) {
            sipController.resetSession();
        }
    }

    private void registerScreenReceiver() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenReceiver, filter);
    }

    private void unregisterScreenReceiver() {
        unregisterReceiver(screenReceiver);
    }


    private void registerPhoneStateListener() {
        // The null check stops a second TelephonyManager subscription while one is active.
        if (phoneStateListener == null) {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService
                    (Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                PhoneStateListener listener = new PhoneStateListener() {
                    @Override
                    public void onCallStateChanged(int state, String incomingNumber) {
                        // Call-state callbacks can arrive before the controller exists or after
                        // onDestroy clears it.
                        if (null != sipController)
                            sipController.onNativeCallStateChanged(state);
                    }
                };
                telephonyManager.listen(listener,
                        PhoneStateListener.LISTEN_CALL_STATE);
                phoneStateListener = listener;
            }
        }
    }

    private void unregisterPhoneStateListener() {
        if (phoneStateListener != null) {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService
                    (TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                telephonyManager.listen(phoneStateListener,
                        PhoneStateListener.LISTEN_NONE);
                // Cleared only when TelephonyManager was available to stop listening.
                phoneStateListener = null;
            }
        }
    }

    private final CallSignalHandler.CallCancelListener xmppListener =
            new CallSignalHandler.CallCancelListener() {
                @Override
                public void onCancel(String number) {
                    if (null != sipController) {
                        sipController.onCancel(number);
                    }
                }
            };

    private final NetworkMonitor.NetworkListener networkListener =
            new NetworkMonitor.NetworkListener() {
                @Override
                public void onDisconnected() {
                    if (Connector.getInstance().isConnected()) {
                        // JNIBridge hears about network loss only while Connector reports a
                        // connection.
                        JNIBridge.getBridge().changeNetworkState(false);
                    }
                }

                @Override
                public void onConnected(NetworkInfo networkInfo) {
                    if (Connector.getInstance().isConnected()) {
                        JNIBridge.getBridge().changeNetworkState(true);
                    }
                    // After reconnecting with a user logged in, missed calls are synced, pending
                    // avatar downloads resume and images are copied to profiles.
                    if (SdkSettings.getInstance().isUserLoggedIn()) {
                        MissedCallNotifier.getInstance().syncMissedCalls();
                        AvatarDownloader.getInstance().resumePendingDownloads();
                        ProfileManager.getInstance().copyImagesToProfiles();
                    }
                }
            };
}
