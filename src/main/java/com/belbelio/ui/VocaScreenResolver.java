/*
 * Maps screen ids to classes through a string resource that holds a class name. Ids without an
 * entry go to the default resolver.
 */
package com.belbelio.ui;

import com.belbelio.android.ui.DefaultScreenResolver;
import com.belbelio.android.util.AppUtils;

import java.util.HashMap;
import java.util.Map;

public class VocaScreenResolver extends DefaultScreenResolver {

	/**
	 * Static, so every resolver instance shares one map.
	 */
	private static Map<Integer, Integer> screen_map = new HashMap<Integer, Integer>();


	@Override
	public Class<?> getScreen(int screenId) {
		Integer name_res_id = screen_map.get(screenId);
		if (name_res_id != null) {
			String name = AppUtils.getAppString(name_res_id);
			try {
				return Class.forName(name);
			} catch (ClassNotFoundException e) {
				// A mapped id whose name does not resolve returns null rather than falling back to
				// super, so callers must handle null.
				return null;
			}
		} else {
			return super.getScreen(screenId);
		}
	}
}
