package com.belbelio.android.ui.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.callator.android.R;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Wrapper adapter implementation that bifurcates each section of BaseAdapter <p/> A section is defined by a title and the position in the list where it should
 * appear
 */
public class SimpleSectionedListAdapter extends BaseAdapter {

	/** Maps the positions of each section header in the adapted ListView */
	private SparseArray<Section> mSections	= new SparseArray<Section>();

	private ListAdapter			 mBaseAdapter;

	/** Layout inflator */
	private LayoutInflater		 mLayoutInflater;

	/** Operational validator */
	private boolean				 mValid		= true;

	/**
	 * Default constructor of {@link SimpleSectionedListAdapter}
	 * 
	 * @param context
	 *        provides {@link LayoutInflater}
	 * @param baseAdapter
	 *        base adapter implementation that is to be bifurcated
	 */
	public SimpleSectionedListAdapter(Context context, ListAdapter baseAdapter) {

		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mBaseAdapter = baseAdapter;

		mBaseAdapter.registerDataSetObserver(new DataSetObserver() {

			@Override
			public void onChanged() {

				// An empty base adapter makes the wrapper report zero rows, so headers never show
				// over an empty list; the next onChanged with data restores them.
				mValid = !mBaseAdapter.isEmpty();
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {

				// After invalidation all rows, headers included, stay hidden until the base
				// adapter reports a change.
				mValid = false;
				notifyDataSetInvalidated();
			}
		});
	}

	@Override
	public boolean areAllItemsEnabled() {

		return false;
	}

	@Override
	public int getCount() {

		// One row per base item plus one per header; e.g. 5 items with headers at first positions
		// 0 and 3 gives 7 rows.
		return (mValid) ? mBaseAdapter.getCount() + mSections.size() : 0;
	}

	@Override
	public Object getItem(int position) {

		return (isSectionHeaderPosition(position)) ? mSections.get(position) : mBaseAdapter.getItem(sectionedPositionToPosition(position));
	}

	@Override
	public long getItemId(int position) {

		// Header ids count down from Integer.MAX_VALUE by header index (MAX_VALUE, MAX_VALUE - 1,
		// ...), so they differ from base ids only while base ids stay below that range.
		return (isSectionHeaderPosition(position)) ? Integer.MAX_VALUE - mSections.indexOfKey(position) : mBaseAdapter.getItemId(sectionedPositionToPosition(position));
	}

	@Override
	public int getItemViewType(int position) {

		// Headers use the extra last type from getViewTypeCount, so base types 0..n-1 keep their
		// numbers and headers never get a base row as convertView.
		return (isSectionHeaderPosition(position)) ? getViewTypeCount() - 1 : mBaseAdapter.getItemViewType(sectionedPositionToPosition(position));
	}
	
	public int getSectionPosition(String sectionName) 
	{
		for (int i = 0; i < mSections.size(); i++) 
		{
			Section mSection = mSections.valueAt(i);
			
			// Titles are upper-cased when built, so the match ignores case; the first matching
			// header in list order wins, and -1 means no match.
			if (mSection.title != null && mSection.title.equalsIgnoreCase(sectionName)) 
			{
				return mSection.sectionedPosition;
			}
		}
		return -1;
	}

	/**
	 * {@inheritDoc} Whenever the current position happens to be a section header, a view is inflated if {@code convertView} is null and the section text is
	 * set.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (isSectionHeaderPosition(position)) {
			if (null == convertView) {
				// A recycled convertView here is always a header row, because headers have their
				// own view type.
				convertView = mLayoutInflater.inflate(R.layout.contact_list_item_header, null);
			}
			String	   sectionText = mSections.get(position).title;
			TextView txtSectionText = (TextView) convertView.findViewById(R.id.tvHeader);
			if (!TextUtils.isEmpty(sectionText)) {
				txtSectionText.setText(sectionText);
			}
			else {
				txtSectionText.setText("");
			}
		}
		else {
			convertView = mBaseAdapter.getView(sectionedPositionToPosition(position), convertView, parent);
		}
		return convertView;
	}

	/**
	 * {@inheritDoc} Number of {@link #getViewTypeCount()} is incremented to accommodate the section header layout type
	 */
	@Override
	public int getViewTypeCount() {

		return mBaseAdapter.getViewTypeCount() + 1;
	}

	@Override
	public boolean hasStableIds() {

		return mBaseAdapter.hasStableIds();
	}

	@Override
	public boolean isEmpty() {

		return mBaseAdapter.isEmpty();
	}

	@Override
	public boolean isEnabled(int position) {

		return (isSectionHeaderPosition(position)) ? false : mBaseAdapter.isEnabled(sectionedPositionToPosition(position));
	}

	/**
	 * Checks whether the mentioned {@code position} is section header position
	 * 
	 * @param position
	 *        position of the sectioned ListView to be looked for {@link Section}
	 * @return true if mentioned position holds a section, else false
	 */
	public boolean isSectionHeaderPosition(int position) {

		return mSections.get(position) != null;
	}

	/**
	 * Converts the section unaware position to acceptable position by the ListView
	 * 
	 * @param position
	 *        unaware position of ListView item
	 * @return the converted list item position in Listview
	 */
	public int positionToSectionedPosition(int position) {

		int offset = 0;
		for (int i = 0; i < mSections.size(); i++) {
			// Counts headers whose first position is at or before the item, so an item at a
			// section start lands just below its header; e.g. headers at 0 and 3, base position 3
			// maps to 3 + 2 = 5.
			if (mSections.valueAt(i).firstPosition > position) {
				break;
			}
			++offset;
		}
		return position + offset;
	}

	/**
	 * Converts the ListView position of the sections out mapping {@code sectionedPosition} in wrapped adapter's reference
	 * 
	 * @param sectionedPosition
	 *        sectioned ListView's section position
	 * @return the converted list item position w.r.t base adapter's {@link ListAdapter}
	 */
	public int sectionedPositionToPosition(int sectionedPosition) {

		// A header has no base position.
		if (isSectionHeaderPosition(sectionedPosition)) {
			return ListView.INVALID_POSITION;
		}

		int offset = 0;
		for (int i = 0; i < mSections.size(); i++) {
			// Counts headers at or above the row; e.g. headers at sectioned 0 and 4, row 5 maps to
			// 5 - 2 = 3.
			if (mSections.valueAt(i).sectionedPosition > sectionedPosition) {
				break;
			}
			--offset;
		}
		return sectionedPosition + offset;
	}

	/**
	 * Add's each {@code Section} in the sections array.
	 * 
	 * @param sections
	 *        sections to be shown, sorted here by their first position
	 */
	public void setSections(Section[] sections) {

		// Clearing first makes each call replace the sections rather than add to them.
		mSections.clear();

		// Sorts the caller's array in place; ascending order is needed because the offsets below
		// build up and SparseArray.append expects rising keys.
		Arrays.sort(sections, new Comparator<Section>() {

			@Override
			public int compare(Section object1, Section object2) {

				return (object1.firstPosition == object2.firstPosition) ? 0 : ((object1.firstPosition < object2.firstPosition) ? -1 : 1);
			}
		});

		int offset = 0; // offset positions for the headers we're adding
		for (Section section : sections) {
			// Each earlier header pushes this one down a row; first positions 0 and 3 become
			// sectioned 0 and 4, and two sections with the same first position sit on adjacent
			// rows.
			section.sectionedPosition = section.firstPosition + offset;
			mSections.append(section.sectionedPosition, section);
			++offset;
		}

		notifyDataSetChanged();
	}

	public static class Section {

		int		sectionedPosition;
		int		firstPosition;
		String	title;

		public Section(int firstPosition, String title) {

			this.firstPosition = firstPosition;
			// A null title stays null; others are upper-cased with the default locale.
			if (title != null) {
				this.title = title.toUpperCase();
			}
		}

		public int getSectionPosition() {
			return sectionedPosition;
		}
		
		public String getTitle() {
			return title;
		}
	}
}
