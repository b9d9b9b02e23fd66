/*
 * Supplies the app's base theme style resource id to callers of IThemeGetter.
 */
package com.belbelio.android.ui;

import com.callator.android.R;

public class DefaultThemeGetter implements IThemeGetter {

	@Override
	public int getThemeResourceID() {
		return R.style.AppTheme;
	}
}
