/*
 * Reacts to connectivity changes, application start, device boot and a SIP account activation
 * broadcast. The first three go through scheduleDataStateCheck. When the device is online and a
 * logged-in user's XMPP connection is not authenticated, it runs a ping test, and a successful
 * ping leads to handleDataStateChange. That method resets XMPP on connectivity changes, starts a
 * background login, reloads the message list, registers the user again after boot and registers
 * SIP when enabled. The activation broadcast toggles an account through AppInitializer. For the
 * current account, it also broadcasts the change and may start SipService.
 */
package com.callator.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;

import com.callator.android.CallatorApplication;
import com.callator.android.IM.MessageRecentsActivity;
import com.callator.android.data.AppInitializer;
import com.callator.android.util.ActivityHelper;
import com.callator.android.util.AppSettings;
import com.callator.android.util.ConnectivityHelper;
import com.callator.android.util.ContactSyncHelper;
import com.belbelio.android.util.Logger;
import com.callator.android.util.Preferences;
import com.callator.android.util.SessionManager;
import com.callator.android.util.phone.PhoneState;

public class DeviceStateReceiver extends BroadcastReceiver {

    /**
     * Tag used in LogCat messages.
     */
    static final String TAG = DeviceStateReceiver.class.getSimpleName();

    /**
     * onReceive replaces this on every broadcast, and RegisterUserRunnable and
     * ServiceLoginRunnable read it, so every method here assumes onReceive has set it.
     */
    Preferences session;

    /**
     * Returns at once when offline. A NullPointerException while reading the XMPP state counts as
     * not authenticated. Only a logged-in user without an authenticated XMPP connection gets the
     * ping test.
     */
    private void scheduleDataStateCheck(Context context, PhoneState phoneState, String action) {
    	boolean isOnline = ConnectivityHelper.isConnected(((CallatorApplication)context.getApplicationContext()));
		if(!isOnline) {
			Logger.log("devicestate","no internet connection , so returning");
			return;
		}
		boolean isXmppAuthenticated = false;
		try {
	    	isXmppAuthenticated = SessionManager.getInstance(context.getApplicationContext()).getXmppConnection().isAuthenticated();
		} catch(NullPointerException e) {
		}
        if(session.getUserSession().isLoggedIn() && !isXmppAuthenticated) {
	        Handler testDone = new DataStateHandler(this, context, phoneState, action);    	
	        // The timeout is in milliseconds; PingTestThread polls every 100 ms, so this allows
	        // about 100 polls before it reports failure.
	        startPingTest(testDone, 10000);
        }
	}

    /**
     * Pings google in a separate thread.
     * @param handler The handler to forward the state change to.
     * @param timeout The time in milliseconds to wait for ping to return.
     */
    private void startPingTest(Handler handler, int timeout) {
    	Logger.log("devicestate","google ping test");
        Thread ping = new PingTestThread(this, handler, timeout);
        ping.start();
    }

    /**
     * Login is checked step by step, so for a logged-out user only the XMPP disconnect and, on
     * connectivity changes, the message reload still run.
     */
    final void handleDataStateChange(Context context, PhoneState phoneState, String action) {
    	
    	Logger.log("devicestate",">>> Data state change detected " + action + " and logged in state is :"
                + ((CallatorApplication)context.getApplicationContext()).isUserLoggedIn());
		
		boolean isXmppAuthenticated = false;
		try {
			// The connection is dropped before its state is read, so the check below sees the
			// state after the disconnect.
			if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                SessionManager.getInstance(context.getApplicationContext()).getXmppConnection().disconnect();
			}
	    	isXmppAuthenticated = SessionManager.getInstance(context.getApplicationContext()).getXmppConnection().isAuthenticated();
		} catch(NullPointerException e) {
		}
        if(session.getUserSession().isLoggedIn() && !isXmppAuthenticated) {
        	// The login runs on a new thread, off the handler's thread.
        	new Thread(new ServiceLoginRunnable(this,context)).start();
        } 
        if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
        	try{
        	// A NullPointerException here is swallowed, so a failed reload does not stop the
        	// registration steps that follow.
        	MessageRecentsActivity.getInstance().reloadAll();
        	}catch(NullPointerException e){
        	}
        }
		if (session.getUserSession().isLoggedIn()) {
            // A stored username and a stored phone are both required; if either is null, boot
            // registration and SIP are skipped.
            if (session.getStore().getUsername() != null && 
            		session.getStore().getPhone() != null) {
                Logger.log(TAG, "Username and user token is not null and C2DM is not registered.");

                // Full registration with the server again happens only for the boot broadcast, on
                // a new thread.
                if(action.equals(Intent.ACTION_BOOT_COMPLETED)){
                	ActivityHelper registrar = new ActivityHelper(context);
					new Thread(new RegisterUserRunnable(this, registrar)).start();
                }

            	Logger.log("devicestate",AppSettings.isSipEnabled(context) + " : " + !phoneState.isInCall()
            			+ " : " + !action.equals("com.callator.android.service.APPLICATION_STARTED"));
                // SIP is skipped during a call and for the APPLICATION_STARTED broadcast, even
                // when SIP is enabled.
                if (AppSettings.isSipEnabled(context) && !phoneState.isInCall() && !action.equals("com.callator.android.service.APPLICATION_STARTED")) {
                	Logger.log("devicestate", "try to start sip service");
					ContactSyncHelper.getInstance(context.getApplicationContext()).registerSip();
                }
            }
		}
        Logger.log(TAG, "<<< Data device change detected");
	}

    /**
     * Handles connectivity changes, application start, device boot and
     * SIP account activation broadcasts.
     * @param context The Android context.
     * @param intent The received intent.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
		PhoneState phoneState = new PhoneState(context);
		String action = intent.getAction();
	    session = new Preferences(context);

		// Boot takes the same path as connectivity and application start; its branch only adds a
		// log line.
		if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION) ||
            action.equals("com.callator.android.service.APPLICATION_STARTED")) {
            scheduleDataStateCheck(context, phoneState, action);
		} else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			Logger.log(TAG, "Device Rebooted");
            scheduleDataStateCheck(context, phoneState, action);
		} else if (action.equals("com.callator.android.accounts.activate")) {
			 Logger.log("newsipservicelog", "Intent sip account activate broadcast received");

				// Throws a SecurityException when the permission is not held, which ends handling
				// before any account is changed.
				context.enforceCallingOrSelfPermission("android.permission.CONFIGURE_SIP", null);
				int accountId = intent.getIntExtra("acc_id", -1);
				
				if(accountId == -1) {
					accountId = intent.getIntExtra("acc_id", -1);
				}
				// -1 marks a missing account id, and then nothing is changed.
				if(accountId != -1) {
					AppInitializer initializer = AppInitializer.getInstance();
					// A missing activate extra counts as true.
					boolean activate = intent.getBooleanExtra("activate", true);
					boolean isCurrentAccount = initializer.setAccountActive(accountId, activate);
					Logger.log(TAG, "Set account active : " + activate);
					// Only a change to the current account is broadcast again and can start
					// SipService.
					if(isCurrentAccount) {
						Intent msg = new Intent("com.callator.android.service.ACCOUNT_ACTIVE_CHANGED");
						msg.putExtra("acc_id", accountId);
						msg.putExtra("activate", activate);
						context.sendBroadcast(msg);
						
						if(AppSettings.isSipEnabled(context)) {
							Logger.log("newsipservicelog", "starting service from the devicestatereceiver");
							context.startService(new Intent(context, SipService.class));
						}
						
						
					}
				}
		}
    }
}
