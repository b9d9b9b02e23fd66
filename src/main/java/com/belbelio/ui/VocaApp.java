/*
 * Sets the app up at process start, after the parent class's onCreate: it registers the push
 * provider and analytics, gives the SDK its folders, sender id, ringtone and a support task, then
 * starts migration and the SDK and prepares notifications. The SDK settings come before
 * ZalteriaSdk.start so they are in place when it starts.
 */
package com.belbelio.ui;

import com.callator.android.R;
import com.belbelio.android.NotificationHelper;
import com.belbelio.android.VocaApplication;
import com.belbelio.android.util.AnalyticsTracker;
import com.belbelio.android.util.AppEvents;
import com.belbelio.android.util.ConfigReader;
import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.internal.innerapi.InnerApiProvider;

public class VocaApp extends VocaApplication {

	@Override
	public void onCreate() {
		super.onCreate();
		InnerApiProvider.setPushProvider("VCA-GCM");

		AnalyticsTracker.init(this, "ANALYTICS_API_KEY");
		String storageFolder = ConfigReader.getConfigValue("zalteria", "voca");
		String logFolder = ConfigReader.getConfigValue("VocaLog", null);
		ZalteriaSdk.setGcmSenderId("GCM_SENDER_ID");
		// The storage and log folders are set before ZalteriaSdk.start, which comes later in this
		// method.
		ZalteriaSdk.setStorageFolder(storageFolder);
		ZalteriaSdk.setLogFolder(logFolder);
		ZalteriaSdk.setRingtone(R.raw.ringtone);
		ZalteriaSdk.createTask().onProgress("4692275", R.string.support_vendor_participant_name);

		String packageName = getPackageName();
		// Migration starts, and the migrated-event task is registered, before the SDK start below.
		InnerApiProvider.getMigrationManager().startMigration(packageName);
		InnerApiProvider.getMigrationManager().runWhenMigrated(AppEvents.migratedEventTask());

		ZalteriaSdk.start(this, "api.example", "API_USERNAME", "API_PASSWORD", true);
		// Notification setup runs last, after the SDK has started.
		NotificationHelper.init(this);
	}
}
