/*
 * Accepts its broadcast and does nothing with it, so delivery has no effect.
 */
package com.callator.android.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UnregisterSIPStack extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// intentionally does nothing
	}

}
