package com.belbelio.android.calls;

import android.content.Intent;

/**
 * Plain holder for a navigation entry: its label, its intent, and its enabled and visible flags.
 */
public class NavigationItem {

	public String title;
	public Intent intent;
	public boolean enabled;
	public boolean visible;
}
