/*
 * Wraps a sticky-header adapter that also implements SectionIndexer. StickyListAdapter supplies
 * the list behavior, and the three section-index queries go straight to the wrapped adapter.
 */
package com.belbelio.android.stickylist;

import android.content.Context;
import android.widget.SectionIndexer;

class StickyListSectionAdapter extends StickyListAdapter implements SectionIndexer {

	final SectionIndexer mIndexer;

	StickyListSectionAdapter(Context context, StickyHeaderAdapter adapter) {
		super(context, adapter);
		// The cast throws ClassCastException unless the given adapter also implements
		// SectionIndexer.
		mIndexer = (SectionIndexer) adapter;
	}

	@Override
	public int getPositionForSection(int section) {
		return mIndexer.getPositionForSection(section);
	}

	@Override
	public int getSectionForPosition(int position) {
		return mIndexer.getSectionForPosition(position);
	}

	@Override
	public Object[] getSections() {
		return mIndexer.getSections();
	}

}
