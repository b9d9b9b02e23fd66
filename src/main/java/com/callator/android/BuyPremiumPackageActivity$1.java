package com.callator.android;

import android.view.ViewTreeObserver;

/**
 * Removes itself first, so the side index is built only after the first layout pass.
 */
class BuyPremiumPackageActivity$1 implements ViewTreeObserver.OnGlobalLayoutListener {

@Override
public void onGlobalLayout() {

this.activity.countriesList.getViewTreeObserver().removeGlobalOnLayoutListener(this);

this.activity.buildSideIndex();
}

BuyPremiumPackageActivity$1(BuyPremiumPackageActivity activity) {
super();
this.activity = activity;
}

final BuyPremiumPackageActivity activity;

}
