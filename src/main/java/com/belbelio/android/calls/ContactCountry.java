package com.belbelio.android.calls;

import com.zalteria.sdk.android.calllog.Location;
import com.zalteria.sdk.android.internal.innerapi.StorageApi;

import java.util.Locale;

public class ContactCountry {
	public StorageApi.ItemCount topCount;
	public Location country;
	public int position;

	/**
	 * Returns "" when topCount is set or the country or its name is null. Otherwise the name is
	 * used as a region code, so "SE" in an English locale gives "sweden".
	 */
	@Override
	public String toString() {
		return topCount==null
			? (country!=null && country.getName()!=null
				? (new Locale("",country.getName())).getDisplayCountry().toLowerCase()
				: ""
				)
			: "";
	}
}
