/*
 * A ViewPager whose swiping is off until setPagingEnabled(true). While it is off, both touch hooks
 * return false without calling super, so the pager neither pages on a swipe nor takes touches from
 * its children.
 */
package com.belbelio.android.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ZalteriaViewPager extends ViewPager {
	private boolean pagingEnabled = false;

	public ZalteriaViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		return pagingEnabled ? super.onInterceptTouchEvent(ev) : false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return pagingEnabled ? super.onTouchEvent(ev) : false;
	}

	public void setPagingEnabled(boolean enabled) {
		pagingEnabled = enabled;
	}

}
