/*
 * Base list fragment that stores the attached activity in mActivity for subclasses;
 * mLayoutInflater is left for them to set.
 */
package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;

public class BaseListFragment extends ListFragment{
	protected LayoutInflater mLayoutInflater;
	protected Activity mActivity;

	@Override
	public void onAttach( Activity activity ) {
		super.onAttach( activity );
		this.mActivity = activity;
	}
}
