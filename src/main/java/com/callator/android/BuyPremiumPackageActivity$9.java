package com.callator.android;

import android.content.DialogInterface;

/**
 * The OK button of the alert closes the activity.
 */
class BuyPremiumPackageActivity$9 implements DialogInterface.OnClickListener {

@Override
public void onClick(DialogInterface dialog, int whichButton) {


this.activity.finish();
}

BuyPremiumPackageActivity$9(BuyPremiumPackageActivity activity) {
super();
this.activity = activity;
}

final BuyPremiumPackageActivity activity;

}
