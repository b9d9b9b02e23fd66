/*
 * Holds process-wide settings in one lazily created instance, mostly as public fields that callers
 * read and write directly; only the contact id is private, set through setContactId and resolved
 * by getContact.
 */
package com.belbelio.android.core;

import com.callator.android.R;
import com.belbelio.android.ui.IScreenResolver;
import com.belbelio.android.util.AppUtils;
import com.zalteria.sdk.android.ContactEntry;
import com.zalteria.sdk.android.ZalteriaSdk;

import java.util.Date;

public class AppSettings {

	private static volatile AppSettings instance = null;
	private long contactId;
	public Date timestamp;
	public String source;
	public String dialedNumber;
	public long homeScreenGroupId;
	public boolean enabled = true;
	public boolean dirty;
	public float scale;

	private AppSettings() {
	}

	/**
	 * Double-checked locking on the volatile field makes one instance even when threads race on
	 * first use.
	 */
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

	public void setContactId(long contactId) {
		this.contactId = contactId;
	}

	/**
	 * Loads the class named in a string resource and creates it through its no-argument
	 * constructor; any failure, such as a missing class or one that is not an IScreenResolver, is
	 * swallowed and yields null.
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

	public ContactEntry getContact() {
		ContactEntry contact = null;
		// A contactId of 0 means no contact is set, so no lookup happens and null is returned.
		if (0 != contactId) {
			contact = ZalteriaSdk.getContactService().getContact(contactId);
		}
		return contact;
	}
}
