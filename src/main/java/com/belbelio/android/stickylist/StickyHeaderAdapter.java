package com.belbelio.android.stickylist;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * A single ListAdapter supplies the rows and also a header view and header id for each position.
 */
public interface StickyHeaderAdapter extends ListAdapter {

	/**
	 * Returns the header view for the given position.
	 */
	View getHeaderView(int position, View convertView, ViewGroup parent);

	/**
	 * Returns the id that will be used as header id.
	 * 
	 * @return id of the row's header
	 */
	long getHeaderId(int position);

}
