/*
 * Builds a registration payload from stored credentials, the session token and the C2DM
 * registration id, then sends it with RegisterRequest and records the outcome. A return of 0 from
 * send counts as success: the id is saved and the session is marked registered. When the
 * application reports no logged-in user, pending C2DM messages are processed and the registrar
 * marks the id. Any other return while a user is logged in schedules registerWithCallator again in
 * 1000 * 60 * 5 ms, which is five minutes, and marks the session unregistered.
 */
package com.callator.android.c2dm;

import android.text.TextUtils;

import com.callator.android.CallatorApplication;
import com.callator.android.model.RegistrationInfo;
import com.belbelio.android.util.Logger;
import com.callator.android.util.RegisterRequest;

import org.json.JSONObject;

/**
 * Runs on the thread started by registerWithCallator. It reads the session, registrar and context
 * fields that onReceive set.
 */
class RegisterRunnable implements Runnable {
	RegisterRunnable(C2DMReceiver receiver, String registrationId) {
			this.receiver = receiver;
			this.registrationId = registrationId;
	}
    @Override
    public void run() {
		Logger.log(C2DMReceiver.TAG, "C2DM register successfully with callator");

		String username = receiver.session.getStore().getUsername();
		String password = receiver.session.getStore().getPassword();
		String userId = receiver.session.getStore().getUserId();
		String phone = receiver.session.getStore().getPhone();
		String token = receiver.session.getUserSession().getToken();
		String display_name = receiver.session.getStore().getDisplayName();
		// A null or empty display name is replaced by the registration id.
		if (TextUtils.isEmpty(display_name)) {
			display_name = registrationId;
		}
		boolean new_user = receiver.session.getUserSession().isNewUser();

		// The username fills both of the first two RegistrationInfo slots, and the account type is
		// fixed as "standard".
		JSONObject registrationData = receiver.registrar.buildRegistration(new RegistrationInfo(username,
		                username, "standard", password, userId, phone, token),
                display_name,
                registrationId, new_user);

		RegisterRequest request = new RegisterRequest();
		if (0 == request.send(registrationData)) {
			receiver.saveRegistrationId(registrationId);
			receiver.session.getUserSession().setRegistered(true);
			if(!((CallatorApplication)receiver.context.getApplicationContext()).isUserLoggedIn()) {
		        new C2dmMessageParser(receiver.context).processPending();
				receiver.registrar.markRegistered(registrationId);
			}
		} else if(((CallatorApplication)receiver.context.getApplicationContext()).isUserLoggedIn()){
			receiver.scheduleRetryCallator();
			Logger.log(C2DMReceiver.TAG, "C2DM not register successfully with callator");
			receiver.session.getUserSession().setRegistered(false);
		}
	}
    private final String registrationId;
	private final C2DMReceiver receiver;
}
