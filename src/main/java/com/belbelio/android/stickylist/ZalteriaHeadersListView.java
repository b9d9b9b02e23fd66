package com.belbelio.android.stickylist;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * A ListView with section headers. Given a StickyHeaderAdapter, each section's header is shown
 * above its first row, and the header of the section at the top stays pinned while the section
 * scrolls, pushed up by the next section's header.
 */
public class ZalteriaHeadersListView extends ListView {

	private StickyListAdapter mStickyAdapter;
	private View mPinnedHeader;
	private long mPinnedHeaderId = Long.MIN_VALUE;

	public ZalteriaHeadersListView(Context context) {
		super(context);
	}

	public ZalteriaHeadersListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ZalteriaHeadersListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * A StickyHeaderAdapter is wrapped so that its headers are shown (with section indexing when it
	 * is also a SectionIndexer); any other adapter is set as it is.
	 */
	@Override
	public void setAdapter(ListAdapter adapter) {
		mStickyAdapter = null;
		mPinnedHeader = null;
		mPinnedHeaderId = Long.MIN_VALUE;
		if (adapter instanceof StickyHeaderAdapter && !(adapter instanceof StickyListAdapter)) {
			StickyHeaderAdapter sticky = (StickyHeaderAdapter) adapter;
			mStickyAdapter = sticky instanceof SectionIndexer
					? new StickyListSectionAdapter(getContext(), sticky)
					: new StickyListAdapter(getContext(), sticky);
			adapter = mStickyAdapter;
		}
		super.setAdapter(adapter);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mStickyAdapter == null || getChildCount() == 0 || mStickyAdapter.getCount() == 0) {
			return;
		}
		int first = getFirstVisiblePosition();
		if (first >= mStickyAdapter.getCount()) {
			return;
		}
		long headerId = mStickyAdapter.mDelegate.getHeaderId(first);
		if (mPinnedHeader == null || headerId != mPinnedHeaderId) {
			mPinnedHeader = mStickyAdapter.mDelegate.getHeaderView(first, mPinnedHeader, this);
			mPinnedHeaderId = headerId;
		}
		if (mPinnedHeader == null) {
			return;
		}
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		mPinnedHeader.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		int height = mPinnedHeader.getMeasuredHeight();
		mPinnedHeader.layout(0, 0, width, height);

		// The next section's first row pushes the pinned header up as it reaches the top.
		int offset = 0;
		if (getChildCount() > 1 && first + 1 < mStickyAdapter.getCount()
				&& mStickyAdapter.isSectionStart(first + 1)) {
			int nextTop = getChildAt(1).getTop();
			if (nextTop < height) {
				offset = nextTop - height;
			}
		}
		int save = canvas.save();
		canvas.translate(getPaddingLeft(), getPaddingTop() + offset);
		canvas.clipRect(0, 0, width, height);
		mPinnedHeader.draw(canvas);
		canvas.restoreToCount(save);
	}
}
