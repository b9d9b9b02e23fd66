package com.callator.android;

import android.view.View;

/**
 * The layout around the clear icon does the same, so taps near the icon also clear.
 */
class BuyPremiumPackageActivity$5 implements View.OnClickListener {

@Override
public void onClick(View v) {

this.activity.clearSearch();
}

BuyPremiumPackageActivity$5(BuyPremiumPackageActivity activity) {
super();
this.activity = activity;
}

final BuyPremiumPackageActivity activity;

}
