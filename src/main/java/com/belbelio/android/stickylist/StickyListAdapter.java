package com.belbelio.android.stickylist;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;

/**
 * Wraps a StickyHeaderAdapter for ZalteriaHeadersListView: each row is the wrapped row with its
 * section header above it when the row is the first of its header id. Positions, ids and view
 * types are the wrapped adapter's.
 */
class StickyListAdapter extends BaseAdapter implements Filterable {

	final StickyHeaderAdapter mDelegate;
	private final Context mContext;

	StickyListAdapter(Context context, StickyHeaderAdapter adapter) {
		mContext = context;
		mDelegate = adapter;
		mDelegate.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		});
	}

	/**
	 * True when the row starts a new section: the first row, or a header id other than the
	 * previous row's.
	 */
	boolean isSectionStart(int position) {
		return position == 0 || mDelegate.getHeaderId(position) != mDelegate.getHeaderId(position - 1);
	}

	@Override
	public int getCount() {
		return mDelegate.getCount();
	}

	@Override
	public Object getItem(int position) {
		return mDelegate.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return mDelegate.getItemId(position);
	}

	@Override
	public boolean hasStableIds() {
		return mDelegate.hasStableIds();
	}

	@Override
	public int getItemViewType(int position) {
		return mDelegate.getItemViewType(position);
	}

	@Override
	public int getViewTypeCount() {
		return mDelegate.getViewTypeCount();
	}

	@Override
	public boolean areAllItemsEnabled() {
		return mDelegate.areAllItemsEnabled();
	}

	@Override
	public boolean isEnabled(int position) {
		return mDelegate.isEnabled(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		WrapperView wrapper = convertView instanceof WrapperView ? (WrapperView) convertView : new WrapperView(mContext);
		View item = mDelegate.getView(position, wrapper.item, wrapper);
		View header = null;
		if (isSectionStart(position)) {
			header = mDelegate.getHeaderView(position, wrapper.header, wrapper);
		}
		wrapper.update(header, item);
		return wrapper;
	}

	@Override
	public Filter getFilter() {
		return mDelegate instanceof Filterable ? ((Filterable) mDelegate).getFilter() : null;
	}

	/**
	 * A row: the optional header above the wrapped row view.
	 */
	static class WrapperView extends LinearLayout {
		View header;
		View item;

		WrapperView(Context context) {
			super(context);
			setOrientation(VERTICAL);
		}

		void update(View newHeader, View newItem) {
			if (newItem != item) {
				if (item != null) {
					removeView(item);
				}
				detach(newItem);
				addView(newItem, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				item = newItem;
			}
			if (newHeader == null) {
				if (header != null) {
					header.setVisibility(GONE);
				}
				return;
			}
			if (newHeader != header) {
				if (header != null) {
					removeView(header);
				}
				detach(newHeader);
				addView(newHeader, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				header = newHeader;
			}
			header.setVisibility(VISIBLE);
		}

		private static void detach(View view) {
			if (view.getParent() instanceof ViewGroup) {
				((ViewGroup) view.getParent()).removeView(view);
			}
		}
	}
}
