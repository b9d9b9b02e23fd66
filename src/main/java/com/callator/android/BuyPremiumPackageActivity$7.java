package com.callator.android;

import android.view.MotionEvent;
import android.view.View;

/**
 * Records the touch and jumps the list; returning false leaves the event to the view, including
 * its click listener.
 */
class BuyPremiumPackageActivity$7 implements View.OnTouchListener {

@Override
public boolean onTouch(View v, MotionEvent event)
{
BuyPremiumPackageActivity.touchX = event.getX();
BuyPremiumPackageActivity.touchY = event.getY();
this.activity.scrollToLetter();
return false;
}

BuyPremiumPackageActivity$7(BuyPremiumPackageActivity activity) {
super();
this.activity = activity;
}

final BuyPremiumPackageActivity activity;

}
