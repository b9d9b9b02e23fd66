/*
 * Shows the details of one package that the caller passes as the serializable extra "subs", and
 * closes at once if no package came in. The list is filled by PackageDetailAdapter, and the
 * purchased minutes come from AppInitializer. The header, the description and whether the buy
 * button shows all depend on the parent id "ROOT", the bonus flag and type, those minutes and the
 * status. Pressing buy hands the same package back to the caller with RESULT_OK. One action is
 * broadcast at the end of onCreate and another in onDestroy.
 */
package com.callator.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.callator.android.data.AppInitializer;
import com.callator.android.model.PackageInfo2;
import com.callator.android.service.NotificationHelper;

public class PremiumPackageDetailActivity extends Activity {
	private AppInitializer	packageManager;
	PackageInfo2			selectedPackage;
	private ListView		packageList;
	private NotificationHelper broadcaster;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.premium_pckg_detail);
		if (packageManager == null)	packageManager = AppInitializer.getInstance();
		packageList = (ListView) findViewById(R.id.pckg_detail_list);
		// With no package there is nothing to show, so the activity finishes and returns before
		// any view that reads selectedPackage is set up.
		selectedPackage = (PackageInfo2) getIntent().getSerializableExtra("subs");

		if (selectedPackage != null) {
			PackageDetailAdapter listAdapter = new PackageDetailAdapter(this, selectedPackage);
			packageList.setAdapter(listAdapter);
		} else {
			finish();
			return;
		}

		TextView desc = (TextView) findViewById(R.id.desc);
		Button buy = (Button) findViewById(R.id.buy);
		// min stays 0 when there is no product id, and a value of zero or less later chooses the
		// "purchased" text instead of the minutes text.
		int min = 0;
		if (selectedPackage.getProductId() != null) {
			min = packageManager.getPackageMinutes(selectedPackage.getProductId());
		}
		String productID = (selectedPackage.getProductId() == null ? "" : selectedPackage.getProductId()).toLowerCase();
		if (productID.equals("com.nasp.plingm.managed.1")) {

		} else if (productID.equals("com.nasp.plingm.managed.2")) {

		} else if (productID.equals("com.nasp.plingm.managed.3")) {

		} else if (productID.equals("com.nasp.plingm.managed.4")) {

		}

		StringBuffer price = new StringBuffer();

		// Buy shows only for a package with a non-empty product id whose parent is not "ROOT". A
		// status of "NEW" (any case) labels it as a buy, and any other status labels it as a
		// refill.
		if (selectedPackage.getProductId() != null && selectedPackage.getProductId().length() > 0 && !selectedPackage.getParentId().equals("ROOT")) {
			buy.setVisibility(View.VISIBLE);

			if (selectedPackage.getStatus().equalsIgnoreCase("NEW")) {
				price.append(getResources().getString(R.string.multiple_package_buy));
			} else {
				price.append(getResources().getString(R.string.multiple_package_refill));
			}
			buy.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					FlurryAgent.logEvent("PREMIUM_BUYMINUTES_STARTING");

					Intent dataIntent = new Intent();
					dataIntent.putExtra("subs", selectedPackage);
					// The caller gets back the same package object under the same "subs" key, so
					// it can tell which package to purchase.
					setResult(RESULT_OK, dataIntent);
					finish();
				}
			});
			buy.setText(price);
		} else {
			buy.setVisibility(View.GONE);
		}
		String detailText = "";
		String headerText = "";
		// ROOT and bonus packages always hide buy at the end of this branch, even if the block
		// above made it visible. For example, seconds "600" becomes 600 / 60 = 10 for ##time##.
		// Integer.parseInt throws if seconds is not a plain integer string.
		if (selectedPackage.getParentId().equals("ROOT") || selectedPackage.isBonus()) {
			detailText = getString(R.string.multiple_package_detail_description_base_package).replaceAll("##time##", Integer.parseInt(selectedPackage.getSeconds()) / 60 + "");
			if (selectedPackage.getParentId().equals("ROOT")) {
				headerText = getResources().getString(R.string.welcome) + " " + getResources().getString(R.string.minutes);
			} else if (selectedPackage.isBonus()) {
				if (selectedPackage.getBonusType().equals(MultiplePackageListActivity.MIGRATED)) {
					headerText = getResources().getString(R.string.non_refillable);
					detailText = getString(R.string.multiple_package_detail_description_migrated_package);
				} else {
                    headerText = getResources().getString(R.string.bonus) + " " + getResources().getString(R.string.minutes);
					detailText = getString(R.string.multiple_package_detail_description_bonus_package);
				}
			}
			buy.setVisibility(View.GONE);
		} else {
			if (min <= 0) {
				detailText = getString(R.string.multiple_package_detail_description_migrated_package);
				headerText = getResources().getString(R.string.purchased) + " " + getResources().getString(R.string.minutes);
			} else {
				// For example, with min 30 and a status other than "NEW", ##time## becomes 30,
				// ##buy## becomes the refill label and ##additional## becomes "additional ". The
				// header then reads 30 followed by the minutes string.
				detailText = getString(R.string.multiple_package_detail_description).replaceAll("##time##", min + "").replaceAll("##buy##", price.toString());
				if (selectedPackage.getStatus().equalsIgnoreCase("NEW")) {
					detailText = detailText.replaceFirst("##additional##", "");
				} else {
					detailText = detailText.replaceFirst("##additional##", "additional ");
				}
				headerText = min + " "+ getResources().getString(R.string.minutes);
			}
			
		}
		desc.setText(detailText);
		TextView tv = (TextView) findViewById(R.id.headeText);
		tv.setText(headerText);
		// broadcaster is only assigned once onCreate gets this far, so a finish on a missing
		// package leaves it null and onDestroy sends nothing.
		broadcaster = new NotificationHelper(this);
		broadcaster.sendAction("com.callator.android.phone.action.PREMIUM_PACKAGE_DETAIL");

	}
	@Override
	protected void onDestroy() {
		if (broadcaster != null) broadcaster.sendAction("com.callator.android.phone.action.MULTIPLE_PACKAGE_LIST");
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The Flurry session opened here is closed in onStop, so starts and ends stay paired
		// across visibility changes.
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
