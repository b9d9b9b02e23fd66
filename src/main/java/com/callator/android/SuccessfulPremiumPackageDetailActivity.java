/*
 * Confirms a successful purchase. It reads the package from the "subs" extra, lists its details
 * through PackageDetailAdapter, and fills the heading and description from string templates. A
 * "countryname" extra selects the country-purchase texts; otherwise the refill texts are used.
 * onCreate and onNewIntent both reset countryName, then load the intent and update the views.
 */
package com.callator.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;
import android.widget.TextView;

import com.callator.android.data.AppInitializer;
import com.callator.android.model.PackageInfo2;

public class SuccessfulPremiumPackageDetailActivity extends Activity{
	// ------------------------- Constants ----------------------------
	private static final String TAG = SuccessfulPremiumPackageDetailActivity.class.getSimpleName();

	// ------------------------ Fields ---------------------------
	private ListView subscriptionList;
	private PackageInfo2 subscription;
	private AppInitializer packageManager;
	private String countryName=null;
	// ----------------------- Private ---------------------------
	private void updateViews() {
		final TextView headerTextView = (TextView)findViewById(R.id.successful_message);
		final TextView descTextView = ((TextView)findViewById(R.id.successful_message_description));
		String template = null;
		int answer = 0;
		if (subscription != null && subscription.getPackageId() != null) {
			answer = packageManager.getMinutes(subscription.getPackageId());
		}
		String heading = null;


		if (countryName != null) {
			final String defaultMsg = getResources().getString 
			(R.string.successful_purchase_country_message);

			template = defaultMsg.replaceAll("##country##", countryName);
			heading = getResources().getString
			(R.string.successful_purchase_body_header_purchase);
		} else {
			template = getResources().getString 
			(R.string.successful_purchase_package_message);
			heading = getResources().getString 
			(R.string.successful_purchase_body_header_refill);
		}
		template = template.replaceAll("##minutes##", (answer + ""));
		headerTextView.setText(heading);
		descTextView.setText(template);
		final TextView textView = (TextView)findViewById(R.id.headeText);
		textView.setText(getResources().getString
				(R.string.successful_purchase_header));
	}

	/**
	 * Must run before updateViews, which reads the subscription and countryName set here; a null
	 * intent changes neither.
	 */
	private void loadSubscription(final Intent i) {
		if (i != null) {
			subscription = (PackageInfo2)i.getSerializableExtra
			("subs");
			if (subscription != null) {

				final PackageDetailAdapter adapter = new PackageDetailAdapter(
						this, subscription);

				subscriptionList.setAdapter(adapter);
			} else {
				Log.d(TAG, "mSubscription is null");
			}
			// Get country name to show on the header for buy now if set.
			countryName = i.getStringExtra
			("countryname");
		}
	}
	// ------------------------ Lifecycle callbacks ---------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		countryName = null;
		setContentView(R.layout.successful_premium_pckg);

		if (packageManager == null) {
			packageManager = AppInitializer.getInstance();
		}
		subscriptionList=(ListView)findViewById(R.id.successful_pckg_detail_list);

		// An exception while loading or filling views is only printed, which can leave the screen
		// partly filled.
		try {
			loadSubscription(getIntent());
			updateViews();

		} catch (final Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		// Reset so a country from an earlier intent is not reused when the new intent lacks one.
		countryName = null;
		try {
			loadSubscription(intent);
			updateViews();

		} catch (final Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
