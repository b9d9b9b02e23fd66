package com.belbelio.android.calls;

import com.zalteria.sdk.android.calllog.Location;
import com.zalteria.sdk.android.internal.innerapi.StorageApi;

import java.util.Locale;

public class ContactCountry {
	public StorageApi.ItemCount location;
	public Location contact;
	public int position;

	/**
	 * Returns "" when location is set or the contact or its name is null. Otherwise the name is
	 * used as a region code, so "SE" in an English locale gives "sweden".
	 */
	@Override
	public String toString() {
		return location==null
			? (contact!=null && contact.getName()!=null
				? (new Locale("",contact.getName())).getDisplayCountry().toLowerCase()
				: ""
				)
			: "";
	}
}
