/*
 * Replaces the default theme lookup so the app always uses the AppThemeOverlay_Paynes style.
 */
package com.belbelio.ui;

import com.callator.android.R;
import com.belbelio.android.ui.DefaultThemeGetter;

public class VocaThemeGetter extends DefaultThemeGetter {

	@Override
	public int getThemeResourceID() {
		return R.style.AppThemeOverlay_Paynes;
	}

}
