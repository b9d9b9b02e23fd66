/*
 * Runs on each broadcast and looks up the pending purchase held by the AppInitializer singleton.
 * If one exists, it submits the payload and purchase data along with the user id and token from
 * ActivityHelper. A successful submit saves the payload and username as credentials and logs an
 * analytics event. With nothing pending, it calls AlarmScheduler.cancel for this receiver's class.
 */
package com.callator.android.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.flurry.android.FlurryAgent;
import com.callator.android.data.AppInitializer;
import com.callator.android.h.PurchaseRecord;
import com.callator.android.util.ActivityHelper;
import com.callator.android.util.AlarmScheduler;
import com.belbelio.android.util.Logger;

public class InAppBillingSync extends BroadcastReceiver {
	
	private static final String TAG = InAppBillingSync.class.getSimpleName();

	/**
	 * Submits the pending purchase record, if there is one.
	 */
	private void processPurchase(Context context) {
		AppInitializer initializer = AppInitializer.getInstance();
		PurchaseRecord record = initializer.getPendingPurchase();
		if (null != record) {
			Logger.debug(TAG, "InAppBillingSync : SuccessfulPurchase : <Payload> "
					+ record.getPayload() + " <Username> " + record.getUsername());

			ActivityHelper ah = new ActivityHelper(context);
			String userId = ah.getUserId(context);

			// The empty string and "UNMANAGED" are fixed arguments; a false result leaves
			// credentials unsaved, logs no event, and does not clear the record here.
			if (ah.submitPurchase(userId, record.getPayload(), ah.getToken(context), "",
					record.getPurchaseData(), "UNMANAGED")) {

				initializer.saveCredentials(record.getPayload(), record.getUsername());

				// Flurry event log
				FlurryAgent.logEvent("PREMIUM_BUYMINUTES_DONE");
			}
		}else{
			AlarmScheduler.cancel(context, InAppBillingSync.class);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		processPurchase(context);
	}

}
