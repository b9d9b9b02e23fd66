/*
 * Shows the theme colour choices in a list backed by ThemeColorChangeAdapter and passes each
 * colour change on to the host activity. onAttach builds the adapter with this fragment as its
 * listener, onViewCreated attaches it to the list view and onResume refreshes it.
 */
package com.belbelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.callator.android.R;
import com.belbelio.android.ui.adapter.ThemeColorChangeAdapter;

public class ColourThemeFragment extends BaseListFragment implements
		ThemeColorChangeAdapter.OnColorChangeListener {
	private OnThemeUpdateListener mOnThemeUpdateListener;
	private ThemeColorChangeAdapter mAdapter;

	public interface OnThemeUpdateListener {
		public void onUpdated(int value);
	}

	private void updateList() {
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement OnThemeUpdateListener; any other host makes this cast
		// throw ClassCastException.
		mOnThemeUpdateListener = (OnThemeUpdateListener) activity;
		mAdapter = new ThemeColorChangeAdapter(activity, this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater
				.inflate(R.layout.activity_my_profile_list_layout, null);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		updateList();
	}

	/**
	 * Called by the adapter; the value is forwarded unchanged to the host.
	 */
	@Override
	public void onUpdated(int value) {
		if (mOnThemeUpdateListener != null) {
			mOnThemeUpdateListener.onUpdated(value);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getListView().setAdapter(mAdapter);
	}
}
