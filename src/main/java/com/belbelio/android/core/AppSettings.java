package com.belbelio.android.core;

import com.callator.android.R;
import com.belbelio.android.ui.IScreenResolver;
import com.belbelio.android.util.AppUtils;
import com.zalteria.sdk.android.ContactEntry;
import com.zalteria.sdk.android.ZalteriaSdk;

import java.util.Date;

public class AppSettings {

	/**
	 * The volatile field makes the double-checked locking in getInstance publish a fully built
	 * instance.
	 */
	private static volatile AppSettings instance = null;
	private long callId;
	public Date timestamp;
	public String source;
	public String title;
	public long expiry;
	public boolean enabled = true;
	public boolean dirty;
	public float scale;

	private AppSettings() {
	}

	public static AppSettings getInstance() {
		if (null == instance) {
			synchronized (AppSettings.class) {
				if (null == instance) {
					instance = new AppSettings();
				}
			}
		}
		return instance;
	}

	public void setCallId(long callId) {
		this.callId = callId;
	}

	/**
	 * Instantiates the class named in a string resource through its no-argument constructor. Any
	 * failure is swallowed and yields null.
	 */
	public IScreenResolver createScreenResolver() {
		IScreenResolver resolver = null;
		try {
			Class<?> clz = Class.forName(AppUtils.getAppString(R.string.class_screen_resolver));
			resolver = (IScreenResolver) clz.newInstance();
		} catch (Exception e) {
		}
		return resolver;
	}

	public ContactEntry getCall() {
		ContactEntry call = null;
		// A callId of 0 means no call is set, so no lookup happens and null is returned.
		if (0 != callId) {
			call = ZalteriaSdk.getContactService().getContact(callId);
		}
		return call;
	}
}
