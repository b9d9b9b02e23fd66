/*
 * Builds the profile menu from its layout and gives each of three rows its own
 * OnItemClickListener, which holds the activity class to open. A tap starts that activity from
 * mActivity, so the fragment needs no state of its own beyond the inflated view.
 */
package com.belbelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.callator.android.R;
import com.belbelio.android.ui.activity.AppearanceActivity;
import com.belbelio.android.ui.activity.ChangeMobileNumberActivity;
import com.belbelio.android.ui.activity.ShowGroupActivity;

/**
 * Profile menu (drawer screen 10): change of phone number, appearance and the user's chat groups,
 * each opened in its own host activity.
 */
public class MyProfileFragment extends BaseFragment {

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is inflated without a parent, so the layout's root layout params are not
		// resolved against the container.
		View rootView = inflater.inflate(R.layout.fragment_my_profile, null);
		rootView.findViewById(R.id.profile_change_number).setOnClickListener(new OnItemClickListener(ChangeMobileNumberActivity.class));
		rootView.findViewById(R.id.profile_appearance).setOnClickListener(new OnItemClickListener(AppearanceActivity.class));
		rootView.findViewById(R.id.profile_groups).setOnClickListener(new OnItemClickListener(ShowGroupActivity.class));
		return rootView;
	}

	/**
	 * Each instance is tied to one row, and mHost is fixed when it is built, so three rows need
	 * three listeners.
	 */
	private class OnItemClickListener implements View.OnClickListener {

		private Class<?> mHost;

		public OnItemClickListener(Class<?> host) {
			mHost = host;
		}

		@Override
		public void onClick(View v) {
			startActivity(new Intent(mActivity, mHost));
		}
	}
}
