package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.callator.android.R;
import com.belbelio.android.ui.activity.BaseActivity;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.StringUtils;
import com.belbelio.android.util.ThemeUtils;
import com.belbelio.android.widget.ZalteriaTextView;

/**
 * Lets the user pick a count (1 to 7) for messages, contacts or recent calls
 * and returns the chosen count as the activity result.
 */
public class SettingsSelectCountFragment extends BaseFragment
{
	private LinearLayout mDynamicLayout;
	private String selectedType 							= "";
	private int selectedCallCount 							= 0;

	private int singularTypeString, pluralTypeString;

	/**
	 * @param viewstringNumber
	 * @param background
	 * @param divider
	 * @param isChecked 
	 * @return
	 */
	private View getRowLayout(String viewstringNumber, int background, boolean divider, boolean isChecked)
	{
		View view = mLayoutInflater.inflate(R.layout.setting_select_count_row, null);

		// A background of 0 leaves the inflated row's background as is.
		if (background != 0)
		{
			view.setBackgroundResource(background);
		}

		if (!divider)
		{
			view.findViewById(R.id.select_recent_callcount_row_divider).setVisibility(View.GONE);
		}

		ZalteriaTextView rowTextView = (ZalteriaTextView) view.findViewById(R.id.setting_select_count_row_label);
		rowTextView.setText(viewstringNumber);

		// The checked row gets no click listener and no tag, so tapping the current choice does
		// nothing.
		if ( isChecked )
		{
			rowTextView.setTextColor(AppUtils.getAppResources().getColor(R.color.secondart_text_color));
			ImageView imageView = (ImageView) view.findViewById(R.id.setting_select_count_row_imagev);
			imageView.setImageDrawable(ThemeUtils.getContextTintedDrawable(R.drawable.check_mark_wt, mActivity));
			imageView.setVisibility(View.VISIBLE);
		}
		else
		{
			// tag the row with its count so the click can report it
			view.setTag(Integer.valueOf(mDynamicLayout.getChildCount() + 1));
			// The tag is taken before the row is added to the layout, so it equals the row's
			// count: building the third row sees 2 children and tags it 3. This holds only while
			// the layout starts empty.
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("CURRENT_SELECTED_COUNT", (Integer) v.getTag());
					// The chosen count goes back under "CURRENT_SELECTED_COUNT", the key
					// SettingFragment reads in onActivityResult.
					mActivity.setResult(Activity.RESULT_OK, intent);
					mActivity.finish();
					
				}
			});
		}
		return view;
	}

	/**
	 * @param view
	 *            <code>View</code> to make a reference
	 */
	private void initLayout(View view)
	{
		mDynamicLayout = (LinearLayout) view.findViewById(R.id.setting_select_count_dynamicLayout);
		// called to populate all the rows
		populateContactRows();
	}

	/**
	 * For populating a possible count of a set of numbers.
	 */
	private void populateContactRows()
	{
		int title = 0;

		// The literal is the receiver, so a null selectedType does not throw; it falls through to
		// the last branch.
		if ("TYPE_MESSAGE".equalsIgnoreCase(selectedType))
		{
			pluralTypeString = R.string.START_SETTINGS_messages_num_plural;
			singularTypeString = R.string.START_SETTINGS_messages_num_singular;
			title = R.string.START_SETTINGS_messages_selection;
		}
		else if ("TYPE_CONTACT".equalsIgnoreCase(selectedType))
		{
			singularTypeString = R.string.START_SETTINGS_contacts_num_singular;
			pluralTypeString = R.string.START_SETTINGS_contacts_num_plural;
			title = R.string.START_SETTINGS_contacts_selection;
		}
		else if ("TYPE_RECENT_CALL".equalsIgnoreCase(selectedType))
		{
			pluralTypeString = R.string.START_SETTINGS_recent_calls_num_calls_plural;
			singularTypeString = R.string.START_SETTINGS_recent_calls_num_calls_singular;
			title = R.string.START_SETTINGS_recent_calls_selection;
		}
		else
			title = R.string.START_SETTINGS_recent_calls_selection;
		
		((BaseActivity)getActivity()).setCustomTitle(AppUtils.getAppString(title));

		View view;

		boolean isChecked = false;

		// Seven rows, with i running 0 to 6 and count always equal to i + 1, so the offered counts
		// are 1 to 7.
		for (int i = 0, count = 1; i < 7; i++, count++)
		{
			// At most one row is checked. If selectedCallCount is outside 1 to 7, such as the 0
			// read when no argument is given, no row is checked and all seven are clickable.
			if ( count == selectedCallCount )
			{
				isChecked = true;
			}
			else
			{
				isChecked = false;
			}
			
			// The first row (count 1) uses the singular string and the top rounded background. The
			// last row (count 7) uses the bottom rounded background and hides its divider.
			if (i == 0)
			{
				view = getRowLayout(StringUtils.formatResourceWithInt(singularTypeString, (count)), R.drawable.top_round_white_bg, true, isChecked);
			}
			else if (count == 7)
			{
				view = getRowLayout(StringUtils.formatResourceWithInt(pluralTypeString, (count)), R.drawable.bottom_round_white_bg, false, isChecked);
			}
			else
			{
				// Middle rows pass 0, which keeps the row layout's own background.
				view = getRowLayout(StringUtils.formatResourceWithInt(pluralTypeString, (count)), 0, true, isChecked);
			}

			mDynamicLayout.addView(view);
		}
	}

	/**
	 * Called when a Fragment is first attached to its Activity. Called before
	 * OnCreate().
	 * 
	 * @param activity
	 * @see Activity
	 */
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	}

	/**
	 * Called when a Fragment is first created.
	 * 
	 * @param savedInstanceState
	 * @see #onCreate(Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		this.setHasOptionsMenu(true);

		super.onCreate(savedInstanceState);
	}

	/**
	 * Creates and returns the view hierarchy associated with the fragment. This
	 * will be called between {@link #onCreate(Bundle)} and
	 * {@link #onActivityCreated(Bundle)}. A common pattern is to inflate a
	 * layout with the given inflater and return that hierarchy. The inflater is
	 * used to inflate the XML description of the components to add to the
	 * parent. The parent can be found with the given view, but should not be
	 * assumed to be attached yet.
	 * 
	 * @param layoutInflater
	 * 
	 * @param container
	 * 
	 * @param savedInstanceState
	 * 
	 * @return <code>View</code> The top-level view in the hierarchy of the
	 *         resource.
	 */
	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState)
	{
		mLayoutInflater = layoutInflater;
		
		if (getArguments() != null)
		{
			// A missing key reads as 0, which matches no row.
			selectedCallCount = getArguments().getInt("CURRENT_SELECTED_COUNT");

			selectedType = getArguments().getString("SELECTED_TYPE");
		}


		View view = layoutInflater.inflate(R.layout.setting_select_count_fragment_layout, null);

		initLayout(view);

		return view;
	}

	/**
	 * This method will be called when an option menu item is selected. An item
	 * can be selected either from the action bar, the standard menu item
	 * selection area, or the options menu of an activity or fragment. This is a
	 * no-op if not overridden.
	 * 
	 * @param item
	 * @return boolean
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean retValue;
		switch (item.getItemId())
		{
		case android.R.id.home:
			getActivity().finish();
			retValue = true;
			break;
		default:
		{
			// let parent handle all the other identifiers.
			retValue = super.onOptionsItemSelected(item);
			break;
		}
		}
		return retValue;
	}

	/**
	 * Called immediately after onCreateView(LayoutInflater, ViewGroup, Bundle)
	 * has returned, but before any saved state has been restored in to the
	 * view. This gives subclasses a chance to initialize themselves once they
	 * know their view hierarchy has been completely created. The fragment's
	 * view hierarchy is not however attached to its parent at this point.
	 * 
	 * @param view
	 *            View The View returned by onCreateView(LayoutInflater, ...).
	 * @param savedInstanceState
	 *            Bundle If non-null, this fragment is being re-constructed from
	 *            a previous saved state as given here.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		((BaseActivity) mActivity).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		((BaseActivity) mActivity).getSupportActionBar().setIcon(AppUtils.getAppResources().getDrawable(R.drawable.statusbar_icon));
	}

}
