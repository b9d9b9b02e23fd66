/*
 * Shows a list of transactions, with one row per LocationInfo. In each row, latitude holds the
 * quantity, longitude the bonus, the name the unit label and the address a UTC time string. Once
 * the view is created, the fragment sets up the action bar, shows the "no results" text, attaches
 * the adapter and asks the chat API for the locations. A non-empty list returned by that call is
 * shown at once, and the list delivered to the callback later replaces it, with the refresh posted
 * to the UI thread. The adapter reads mTransactionList on every call, so swapping that field and
 * notifying is the only way new data reaches the screen.
 */
package com.belbelio.android.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.callator.android.R;
import com.belbelio.android.ui.activity.BaseActivity;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.TimeFormatter;
import com.belbelio.android.widget.ZalteriaTextView;
import com.zalteria.sdk.android.Callbacks;
import com.zalteria.sdk.android.internal.innerapi.InnerApiProvider;
import com.zalteria.sdk.android.internal.innerapi.model.LocationInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TransactionFragment extends BaseListFragment
{
	/**
	 * Read by the adapter and replaced whole by both fetch paths; the shown code never changes its
	 * contents in place, and each adapter call reads the current reference.
	 */
	private ArrayList<LocationInfo> mTransactionList = new ArrayList<LocationInfo>();
	private HistoryTransactionAdapter mAdapter;

	// get a relative time from a UTC date string
	private CharSequence getRelativeTime(String timestamp) throws ParseException
	{
		// A null or empty timestamp gives empty time text and skips parsing, so a missing address
		// never throws.
		if (timestamp == null || "".equalsIgnoreCase(timestamp))
		{
			return "";
		}
		else
		{
			// The string must match this pattern and is read as UTC. A mismatch throws
			// ParseException, which getView catches and clears the time text.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date date = sdf.parse(timestamp);
			// The parsed instant in epoch milliseconds goes to TimeFormatter together with the
			// activity to build the relative text.
			return TimeFormatter.formatTimestamp(mActivity, date.getTime());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// enable an item in action bar
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
		// Created here so the adapter already exists when onViewCreated attaches it and the fetch
		// callback notifies it.
		mAdapter = new HistoryTransactionAdapter();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.transaction_fragment_layout, null);
		return rootView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			mActivity.finish();
			break;
		}

		// True is returned for every item id, so selections other than home are also reported as
		// handled.
		return true;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		BaseActivity currActivity = (BaseActivity) getActivity();
		currActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		currActivity.setCustomTitle(AppUtils.getAppString(R.string.PROFILE_transactions));
		currActivity.getSupportActionBar().setIcon(AppUtils.getAppResources().getDrawable(R.drawable.statusbar_icon));

		// hide the progress bar
		view.findViewById(R.id.contact_screen_viewstub_progress).setVisibility(View.GONE);
		// show the text
		((TextView) view.findViewById(R.id.contact_screen_viewstub_text))
						.setText(AppUtils.getAppString(R.string.TRANSACTIONS_no_results));

		// The adapter is attached before the fetch, so a notify from either the returned list or
		// the callback updates the visible list.
		getListView().setAdapter(mAdapter);
		// The value returned here is shown immediately if it is non-empty, and whatever the
		// callback receives later replaces it.
		ArrayList<LocationInfo> cachedlist = InnerApiProvider
						.getChatApi()
						.fetchLocations(new Callbacks.GenericCallback<ArrayList<LocationInfo>>()
						{
							@Override
							public void onSuccess(ArrayList<LocationInfo> locationInfoArrayList)
							{
								// The field is swapped before posting, and the notify runs through
								// runOnUiThread because adapter changes must reach the list on the
								// UI thread.
								mTransactionList = locationInfoArrayList;
								mActivity.runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										mAdapter.notifyDataSetChanged();
									}
								});

							}

							@Override
							public void onError(int eCode, String eReason)
							{
								mActivity.runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
									}
								});
							}
						});

		// A null or empty return keeps the initial empty list, so only the "no results" text shows
		// until the callback delivers data.
		if (cachedlist != null && cachedlist.size() > 0)
		{
			mTransactionList = cachedlist;
			mAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * Turns each LocationInfo into a row with amount, price and relative time, using the row's
	 * position as its id.
	 */
	public class HistoryTransactionAdapter extends BaseAdapter
	{
		public class ViewHolder
		{
			ZalteriaTextView amountTv;
			ZalteriaTextView timeTv;
			ZalteriaTextView priceTv;
		}

		public HistoryTransactionAdapter()
		{
			mLayoutInflater = LayoutInflater.from(mActivity);
		}

		@Override
		public int getCount()
		{
			return mTransactionList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mTransactionList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder = new ViewHolder();
			LocationInfo transaction = mTransactionList.get(position);
			// A new row is inflated and its views are cached in a tag; a recycled row reuses the
			// holder from its tag.
			if (convertView == null)
			{
				convertView = mLayoutInflater.inflate(R.layout.transaction_list_row, null);
				holder.amountTv = (ZalteriaTextView) convertView.findViewById(R.id.transaction_amount);
				holder.timeTv = (ZalteriaTextView) convertView.findViewById(R.id.transaction_time);
				holder.priceTv = (ZalteriaTextView) convertView.findViewById(R.id.transaction_price);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			// The cast truncates toward zero, so a latitude of 12.9 gives a quantity of 12.
			long quantity = (long) transaction.getLatitude();

			// bonus amount is stored in longitude
			long bonus = (long) transaction.getLongitude();

			String amountString = quantity + "";
			// Example: quantity 100, bonus 20 and name "units" give "100 + 20 units", while a
			// bonus of 0 or below gives "100 units"; the price text never includes the bonus.
			if (bonus > 0)
			{
				amountString = amountString + " + " + bonus;
			}
			amountString = amountString + " " + transaction.getName();

			holder.amountTv.setText(amountString);
			holder.priceTv.setText(quantity + " " + transaction.getName());

			try
			{
				holder.timeTv.setText(getRelativeTime(transaction.getAddress()));
			}
			catch (ParseException e)
			{
				// A string that does not match the pattern clears the time text, which also
				// removes any time left over from a recycled row.
				holder.timeTv.setText("");
			}
			return convertView;
		}
	}
}
