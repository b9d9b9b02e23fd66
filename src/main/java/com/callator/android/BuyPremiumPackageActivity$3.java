package com.callator.android;

import android.content.Intent;

import com.belbelio.android.util.Logger;

import java.io.Serializable;

/**
 * After a successful purchase, reloads products and opens the detail screen for the selected
 * country and package.
 */
class BuyPremiumPackageActivity$3 implements StatusListener {

@Override
public void onSuccess() {

System.out.println("BuyPremiumPackageActivity Successful...........");
this.activity.needsRefresh = true;
new LoadProductsTask(this.activity).execute();

Intent i = new Intent(this.activity, SuccessfulPremiumPackageDetailActivity.class);

if (this.activity.selectedCountry != null)
{
Logger.log(BuyPremiumPackageActivity.logTag, "Selected Country : " + this.activity.selectedCountry);
}
else
{
Logger.log(BuyPremiumPackageActivity.logTag, "Selected Country is null");
}

if (this.activity.selectedProductId != null)
{
Logger.log(BuyPremiumPackageActivity.logTag, "Product ID : " + this.activity.productsById.get(this.activity.selectedProductId));
}
else
{
Logger.log(BuyPremiumPackageActivity.logTag, "Product ID is null");
}
i.putExtra("countryname", this.activity.selectedCountry);
// The package comes from productsById, so products must be loaded before a purchase completes.
i.putExtra("subs", (Serializable) this.activity.productsById.get(this.activity.selectedProductId));
this.activity.startActivity(i);
}

BuyPremiumPackageActivity$3(BuyPremiumPackageActivity activity) {
super();
this.activity = activity;
}

final BuyPremiumPackageActivity activity;

}
