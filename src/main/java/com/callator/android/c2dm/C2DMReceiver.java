package com.callator.android.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.callator.android.R;
import com.callator.android.model.PushMessage;
import com.callator.android.service.NotificationHelper;
import com.callator.android.task.ContactsSyncTask;
import com.callator.android.util.ActivityHelper;
import com.belbelio.android.util.Logger;
import com.callator.android.util.Preferences;

import java.util.Timer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The receiver for C2DM registration results and push messages.
 */
public class C2DMReceiver extends BroadcastReceiver {

    /**
     * Tag used in LogCat messages.
     */
    static final String TAG = C2DMReceiver.class.getSimpleName();

    /**
     * The Android context. Only set after {@link #onReceive(Context, Intent)}
     * has been called.
     */
    Context context;

    /**
     * The session. Only set after {@link #onReceive(Context, Intent)}
     * has been called.
     */
    Preferences session;

    /**
     * The registration helper. Only set after {@link #onReceive(Context, Intent)}
     * has been called.
     */
    ActivityHelper registrar;

    /**
     * The current registration id.
     */
    String registrationId;

    private NotificationHelper notifier;

    private ScheduledExecutorService resetExecutor;

    /**
     * Handles registration changes.
     * @param context The Android application context.
     * @param intent The registration intent containing
     * registration id or the error from C2DM.
     */
    private void handleRegistration(final Context context, Intent intent) {
        // The registration id is read up front, but it is only used when the intent carries
        // neither an error nor an unregistered extra.
        final String regId = intent.getStringExtra("registration_id");
        if (intent.getStringExtra("error") != null) {
            // Registration failed.
            Logger.log(TAG, "registration failed");
            String error = intent.getStringExtra("error");
            Logger.log("jordan", "C2DM Registration error : " + error);
            // The error is known to be non-null here. Only SERVICE_NOT_AVAILABLE and
            // PHONE_REGISTRATION_ERROR schedule a retry; other codes are only logged, and unknown
            // codes are ignored.
            if (error.equals("SERVICE_NOT_AVAILABLE")) {
                scheduleRetryC2dm();
                Logger.log(TAG, "SERVICE_NOT_AVAILABLE");
            } else if (error.equals("ACCOUNT_MISSING")) {
                Logger.log(TAG, "ACCOUNT_MISSING");
            } else if (error.equals("AUTHENTICATION_FAILED")) {
                Logger.log(TAG, "AUTHENTICATION_FAILED");
            } else if (error.equals("TOO_MANY_REGISTRATIONS")) {
                Logger.log(TAG, "TOO_MANY_REGISTRATIONS");
            } else if (error.equals("INVALID_SENDER")) {
                Logger.log(TAG, "INVALID_SENDER");
            } else if (error.equals("PHONE_REGISTRATION_ERROR")) {
                scheduleRetryC2dm();
                Logger.log(TAG, "PHONE_REGISTRATION_ERROR");
            }
        } else if (intent.getStringExtra("unregistered") != null) {
            // Unregistration succeeded.
            Logger.log("jordan", "C2DM unregistered: ");
            clearRegistration();
            Logger.log(TAG, "unregistered");
        } else if (regId != null) {
            // Last registration was successful.
            Logger.log(TAG, regId);
            Logger.log("jordan", "C2DM Registration: " + regId);
            // Kept on the receiver so that RetryCallatorTask can send the same id again later.
            registrationId = regId;
            registerWithCallator(regId);

        }
    }

    /**
     * Saves the new C2DM registration id.
     * @param id The registration id.
     */
    final void saveRegistrationId(String id) {
        // Needs the context set by onReceive; a new Preferences is built on each call.
        Preferences session = new Preferences(context);
        session.getStore().saveRegistrationId(id);
    }

    /**
     * Created on the first message that needs it and reused for this receiver instance after that.
     */
    private NotificationHelper getNotifier() {
        if (notifier == null) {
            notifier = new NotificationHelper(context);
        }
        return notifier;
    }

    /**
     * Handles incoming messages.
     * @param context The Android application context.
     * @param intent The message intent.
     */
    private void handleMessage(final Context context, Intent intent) {
        Logger.info("C2DM", "received message");
        try {
            C2dmMessageParser parser = new C2dmMessageParser();
            PushMessage message = parser.parse(intent);
            Logger.log(TAG, message.toString());

            // The message is parsed before this check, so a parse failure goes to the catch block.
            // Pushes received while logged out are logged and dropped.
            if (!session.getUserSession().isLoggedIn()) {
                Logger.warn(TAG, "received c2dm push after the user is logged out");
                return;
            }
            if (message.getType().equals("CUSTOM_MSG")) {
                // A payload equal to the last one shown is skipped. A repeated push within the
                // 20-second reset window therefore gives no second notification.
                if ( !(TextUtils.equals(session.getUserSession().getC2dmMessage(), message.getPayload()))) {
                    getNotifier().show(context.getResources().getString(
                                    R.string.app_name),
                            message.getPayload());
                    session.getUserSession().setC2dmMessage(message.getPayload());
                    new ContactsSyncTask(this.context).execute();
                    // After 20 seconds the stored message is cleared, so the same payload can
                    // notify again.
                    resetExecutor = Executors.newSingleThreadScheduledExecutor();
                    ResetMessageRunnable resetRunn = new ResetMessageRunnable(this);
                    resetExecutor.schedule(resetRunn, 20, TimeUnit.SECONDS);
                    resetExecutor.shutdown();
                }

            }
            else if (message.getPayload().equals("PUSH_CALL")) {
            	// The Handler binds to the looper of the thread running onReceive. A delay of 0
            	// queues PushCallRunnable instead of running it inline.
            	Handler handler = new Handler();
				PushCallRunnable pushCall = new PushCallRunnable(this, context);
		    	handler.postDelayed(pushCall, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers the C2DM registration id with Callator in a background thread.
     * @param id The registration id.
     */
    final void registerWithCallator(String id) {
        // Each call starts a new thread, so the network request never runs on the calling thread.
        new Thread(new RegisterRunnable(this, id)).start();
    }

    /**
     * Clears the C2DM registration id.
     */
    private void clearRegistration() {
        Preferences session = new Preferences(context);
        session.getStore().clearRegistrationId();
    }

    /**
     * Schedules re-register with C2DM after some time.
     */
    private void scheduleRetryC2dm() {
        Timer timer = new Timer();
        RetryC2dmTask task = new RetryC2dmTask(this);
        // The delay is in milliseconds: 1000 * 60 * 5 = 300000, which is five minutes. Each call
        // creates its own Timer.
        timer.schedule(task, 1000 * 60 * 5);
    }

    /**
     * Schedules re-register with Callator after some time.
     */
    final void scheduleRetryCallator() {
        Timer timer = new Timer();
        RetryCallatorTask task = new RetryCallatorTask(this);
        // Same five-minute delay as the C2DM retry: 300000 ms on a new Timer.
        timer.schedule(task, 1000 * 60 * 5);
    }

    /**
     * Receives all incoming notifications.
     * @param context The Android application context.
     * @param intent The notification intent.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // These fields are replaced on every broadcast. The runnables and timer tasks read them
        // later through this instance.
        this.context = context;
        session = new Preferences(context);
        registrar = new ActivityHelper(context);
        // The intent must have an action. Actions other than REGISTRATION and RECEIVE are ignored.
        if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
            handleRegistration(context, intent);
        } else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
            handleMessage(context, intent);
        }
    }

}
