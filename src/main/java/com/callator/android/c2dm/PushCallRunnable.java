/*
 * Handles a push-call message on the thread of the Handler that posted it. If the XMPP connection
 * is not authenticated, it posts a LoginRunnable. If MainTabActivity's static status flag is
 * false, it sets UAStateReceiver.incomingCallReceived and asks ContactSyncHelper to register SIP.
 * Any exception thrown along the way falls back to registering SIP and posting a
 * LoginRetryRunnable.
 */
package com.callator.android.c2dm;

import android.content.Context;
import android.os.Handler;

import com.callator.android.MainTabActivity;
import com.callator.android.util.ContactSyncHelper;
import com.callator.android.util.SessionManager;
import com.belbelio.android.util.Logger;

import org.pjsip.android.UAStateReceiver;

class PushCallRunnable implements Runnable {
	private final Context context;

	PushCallRunnable(C2DMReceiver receiver, Context context) {
		this.receiver = receiver;
		this.context = context;
	}

	@Override
	public void run() {
		try {
			boolean isXmppAuthenticated = SessionManager.getInstance(context.getApplicationContext()).getXmppConnection().isAuthenticated();
			Logger.log("newsipservicelog", "MainTabActivity.sMainTabActivityStatus : " + MainTabActivity.sMainTabActivityStatus + "XMPP connected : " + isXmppAuthenticated);
			if(!isXmppAuthenticated){
				Handler handler = new Handler();
				LoginRunnable loginRunnable = new LoginRunnable(this,context);
				// Posted with zero delay, so the login runs on this thread's looper after this
				// runnable returns.
				handler.postDelayed(loginRunnable, 0);
			}
			if(!MainTabActivity.sMainTabActivityStatus){
				UAStateReceiver.incomingCallReceived = true;
				Logger.log("newsipservicelog", "registering sip from c2dm receiver");
				ContactSyncHelper.getInstance(context.getApplicationContext()).registerSip();
			}
		}catch (Exception e) {
			Logger.log("C2DM", e.toString());
			ContactSyncHelper.getInstance(context.getApplicationContext()).registerSip();
			Handler handler = new Handler();
			LoginRetryRunnable loginRetryRunnable = new LoginRetryRunnable(this,context);
			// The retry login is queued the same way, after the SIP registration above has been
			// started.
			handler.postDelayed(loginRetryRunnable, 0);
		}
	}

	/**
	 * The login runnables read the receiver's session through this field.
	 */
	final C2DMReceiver receiver;
}
