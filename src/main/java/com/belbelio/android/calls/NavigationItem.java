package com.belbelio.android.calls;

import android.content.Intent;

/**
 * Plain holder for a call: its number, its last state intent, and its incoming and video flags.
 */
public class NavigationItem {

	public String number;
	public Intent intent;
	public boolean incoming;
	public boolean video;
}
