/*
 * Logs every broadcast it gets, and logs a second line when the intent action is
 * com.example.UPDATE_SCORE; it does nothing else.
 */
package com.callator.android.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class InstantMessagingReceiver extends BroadcastReceiver {

	private static final String TAG = InstantMessagingReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "CHat Intent received---000--");
		if (intent != null) {
			final String action = intent.getAction();

			if (action.equals("com.example.UPDATE_SCORE")) {
				Log.d(TAG, "CHat Intent received-----");
			}
		}
	}

}
