package com.callator.android;

import android.view.View;

/**
 * Empties the search and hides the keyboard; the text watcher then restores the full list.
 */
class BuyPremiumPackageActivity$4 implements View.OnClickListener {

@Override
public void onClick(View v) {

this.activity.clearSearch();
}

BuyPremiumPackageActivity$4(BuyPremiumPackageActivity activity) {
super();
this.activity = activity;
}

final BuyPremiumPackageActivity activity;

}
