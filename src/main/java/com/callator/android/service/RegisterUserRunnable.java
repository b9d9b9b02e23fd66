/*
 * Registers the user again on a background thread. It reads stored credentials, the session token
 * and the display name from the receiver's session and passes them to ActivityHelper.register.
 */
package com.callator.android.service;

import com.callator.android.model.RegistrationInfo;
import com.callator.android.util.ActivityHelper;
import com.belbelio.android.util.Logger;

class RegisterUserRunnable implements Runnable {
	RegisterUserRunnable(DeviceStateReceiver receiver, ActivityHelper helper) {
		this.receiver = receiver;
		this.helper = helper;
	}
   	@Override
   	public void run() {
		try {
		    String username = receiver.session.getStore().getUsername();
		    String password = receiver.session.getStore().getPassword();
		    String userId = receiver.session.getStore().getUserId();
		    String phone = receiver.session.getStore().getPhone();
		    String token = receiver.session.getUserSession().getToken();
		    String dname = receiver.session.getStore().getDisplayName();
		    // A null display name or phone becomes an empty string; the other values are passed as
		    // read.
		    if(dname == null) dname = "";
		    Logger.log("jordan", "registering user: " + username + " " + userId + " " + phone + " " + dname);
		    if (phone == null) {
		        phone = "";
		    }

		   // The username fills both of the first two fields, and the account type is fixed as
		   // "standard".
		   this.helper.register(
		        new RegistrationInfo(username, username, "standard", password, userId,
			        				phone, token),dname);
		  } catch (Exception e) {
		   // Failures are only logged as warnings, so the thread ends normally.
		   Logger.warn(DeviceStateReceiver.TAG, e.toString());
		  }
	}

	private final ActivityHelper helper;
	private final DeviceStateReceiver receiver;
}
