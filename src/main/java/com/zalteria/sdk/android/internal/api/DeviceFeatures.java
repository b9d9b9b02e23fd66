/*
 * Reports whether the system haptic feedback setting is on. A non-zero value means on, and a
 * missing setting or any exception while reading it means off.
 */
package com.zalteria.sdk.android.internal.api;

import android.content.ContentResolver;
import android.provider.Settings;

import com.zalteria.sdk.android.ZalteriaSdk;

public class DeviceFeatures {

	public static boolean isHapticEnabled() {
		boolean ret = false;
		ContentResolver cr = ZalteriaSdk.getContext().getContentResolver();

		try {
			int value = Settings.System.getInt(cr,
					Settings.System.HAPTIC_FEEDBACK_ENABLED, 0);
			ret = value != 0;
		} catch (Exception e) {
			ret = false;
		}
		return ret;
	}
}
