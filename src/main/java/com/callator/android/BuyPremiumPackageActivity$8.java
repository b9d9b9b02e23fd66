package com.callator.android;

import android.view.View;

class BuyPremiumPackageActivity$8 implements View.OnClickListener {

/**
 * Empty, but setting it makes the side index clickable.
 */
@Override
public void onClick(View v)
{

}

BuyPremiumPackageActivity$8(BuyPremiumPackageActivity activity) {
super();
this.activity = activity;
}

final BuyPremiumPackageActivity activity;

}
