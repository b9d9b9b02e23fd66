/*
 * Plain holder that pairs a title with a list of item strings.
 */
package com.belbelio.android.calls;

import java.util.ArrayList;

public class ItemList {
	public String title;
	public ArrayList<String> items;
}
